// Shared by the QAHTTPd server status pages: navigation links and display of the internal API JSON.
var INTERNAL_API = '/com/belrora/qahttpd/internalapi/';

function nav() {
  var pages = [['/server-status', 'Status'], ['/server-config', 'Configuration'], ['/server-cpu', 'CPU'],
    ['/server-security', 'Security'], ['/server-connections', 'Connections'], ['/server-sessions', 'Sessions'],
    ['/server-statistics', 'Statistics'], ['/server-sqlpools', 'SQL Pools'], ['/websocket-test', 'WebSocket Test'],
    ['/server-side-scripting', 'Server Side Scripting']];
  document.write('<p>' + pages.map(function (p) { return '<a href="' + p[0] + '">' + p[1] + '</a>'; }).join(' | ') + '</p>');
}

// Fetches an internal API weblet and shows its JSON, pretty-printed, in the element with the given id.
// With refreshSeconds > 0 it is fetched again at that interval.
function show(weblet, id, refreshSeconds) {
  var el = document.getElementById(id);
  fetch(INTERNAL_API + weblet, {credentials: 'same-origin'}).then(function (res) {
    return res.text().then(function (text) {
      if (!res.ok) { el.textContent = 'HTTP ' + res.status + ' ' + res.statusText; return; }
      try { el.textContent = JSON.stringify(JSON.parse(text), null, 2); } catch (e) { el.textContent = text; }
    });
  }).catch(function (e) { el.textContent = String(e); });
  if (refreshSeconds > 0) {
    setTimeout(function () { show(weblet, id, refreshSeconds); }, refreshSeconds * 1000);
  }
}
