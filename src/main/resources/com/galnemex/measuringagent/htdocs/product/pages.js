// Shared by the Measuring Agent pages: navigation, one request to the Browser API and plain output.

function nav() {
	document.write('<p><a href="/">Main</a> | <a href="/connections">Connections</a> | <a href="/javaThreads">Java Threads</a>'
		+ ' | <a href="/internal-log">Internal Log</a> | <a href="/about">About</a></p>');
}

// Opens the Browser API WebSocket, sends {action} and hands the reply to show(reply)
function browserApi(action, show) {
	var ws = new WebSocket('wss://' + location.host + '/BrowserApi');
	ws.onopen = function () { ws.send(JSON.stringify({ action: action })); };
	ws.onmessage = function (event) { ws.close(); show(JSON.parse(event.data)); };
	ws.onerror = function () { text('status', 'Browser API not reachable'); };
}

function text(id, s) {
	document.getElementById(id).textContent = s;
}

// Fills the table with one row per object of the array, one cell per column name
function table(id, array, columns) {
	var t = document.getElementById(id);
	var row = t.insertRow();
	columns.forEach(function (c) { var th = document.createElement('th'); th.textContent = c; row.appendChild(th); });
	array.forEach(function (o) {
		var r = t.insertRow();
		columns.forEach(function (c) { r.insertCell().textContent = o[c]; });
	});
}
