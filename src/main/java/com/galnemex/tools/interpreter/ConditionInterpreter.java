/*
 * Evaluates a condition string to a boolean. execute first runs ReplaceVariableLiteralsInContent
 * over the raw input, using the variables added through addPredefinedVariable. A bare true or
 * false is then returned directly. Otherwise a ParseToken is built over the text, and the
 * recursive parseComparison consumes its tokens, with TokenValue classifying each token as
 * bracket, number, quoted text or plain text. The tokenizer lives in the parseToken field, so the
 * private parse helpers only work while execute runs. The static getRequiredVariableNames scans a
 * string for ${...} names and needs no instance.
 */
package com.galnemex.tools.interpreter;

import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.text.ReplaceVariableLiteralsInContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

// Parse a String to find value, number or boolean expressions.
// Examples:
//     1 <= 2
//     5 > 6
//     (5 > 6) || (6 > 5)
//     "Meier" == "MeierX"
//     Miller contains ll
//     Miller !contains ll
//
// Grammar (an input of just "true" or "false" is accepted as well):
//
//        <comparison>           ::=  '(' <comparison> ')' <boolean-operator> '(' <comparison> ')' | <token> <condition-operator> <token>
//        <condition-operator>   ::=  '<' | '<=' | '==' | '>=' | '>' | '!=' | 'contains' | '!contains'
//        <boolean-operator>     ::=  '&&' | '||' | 'and' | 'or'
//

public class ConditionInterpreter {
    /**
     * Operator words are matched exactly and case-sensitively, so "AND" or "Or" is not accepted.
     */
    private final static HashSet<String> COMPARISON_OPERATORS_SET = new HashSet<String>(Arrays.asList("<", "<=", "==", ">=", ">", "!=", "contains", "!contains"));
    private final static HashSet<String> BOOLEAN_OPERATORS_SET = new HashSet<String>(Arrays.asList("&&", "and", "||", "or"));

    /**
     * Strings are immutable, so this stays the raw text and execute can be repeated with different
     * variables.
     */
    private final String parserInput;
    private final HashMap<String, String> predefinedVariablesMap;
    /**
     * Null until the first execute. Afterwards it holds the replacer of the latest run, so callers
     * can read the converted text and the replace counts through the getter.
     */
    private ReplaceVariableLiteralsInContent replaceVariableLiteralsInContent;
    /**
     * Created fresh by each execute and advanced by parseComparison and the bracket and operator
     * helpers. Its offset is the position every syntax error reports.
     */
    private ParseToken parseToken;

    
    /**
     * Only the raw input is checked for being blank. If variable replacement later yields blank
     * text, parseComparison throws "token expected" instead.
     */
    public ConditionInterpreter(final String parserInput) throws InterpreterException {
        this.predefinedVariablesMap = new HashMap<String, String>();
        this.replaceVariableLiteralsInContent = null;
        this.parseToken = null;

        if ((parserInput == null) || (parserInput.trim().length() == 0)) {
            throw new InterpreterException("parserInput is null or an empty string");
        }
        
        this.parserInput = parserInput;
    }

    
    /**
     * A second put with the same name overwrites the earlier value. Values take effect only at the
     * next execute.
     */
    public void addPredefinedVariable(String variableName, String value) {
        predefinedVariablesMap.put(variableName, value);
    }

    
    /**
     * Each call builds a new replacer and tokenizer, so repeated calls evaluate again from the
     * start with the variables present at that moment.
     */
    public boolean execute() throws InterpreterException {
        // replace all defined variables within the parser input
        replaceVariableLiteralsInContent = new ReplaceVariableLiteralsInContent(parserInput, predefinedVariablesMap);
        replaceVariableLiteralsInContent.execute();
        
        String parseTokenInput = replaceVariableLiteralsInContent.getResultContent();

        // The literal check runs on the trimmed, replaced text and is case-sensitive, so "TRUE"
        // goes to the parser and fails with "token expected" after the first token.
        if (parseTokenInput.trim().compareTo("true") == 0) { 
            return true;
        }

        if (parseTokenInput.trim().compareTo("false") == 0) { 
            return false;
        }

        this.parseToken = new ParseToken(parseTokenInput);

        boolean result = parseComparison();
        
        // One more token is pulled to make sure the whole input was consumed. For "(5 > 6) || (6 >
        // 5) or", the trailing "or" raises the unexpected-token exception.
        String unexpectedParseEndToken = parseToken.parseNext();
        if (unexpectedParseEndToken != null) {
            throw new InterpreterException("Unexpected token after parsing expression at [" + parseToken.getParsingOffset() + "]: token = '" + unexpectedParseEndToken + "'");    
        }
        
        return result;
    }
    
    
    public ReplaceVariableLiteralsInContent getReplaceVariableLiteralsInContent() {
        return replaceVariableLiteralsInContent;
    }
    
    
    /**
     * Recursive descent for one <comparison>. It consumes exactly the tokens of one comparison and
     * leaves the tokenizer just after them, which lets callers check the bracket or operator that
     * follows. A composite needs both halves in brackets, so "(5 > 6)" alone fails when
     * parseBooleanOperator finds no token. Three bracketed comparisons joined by "and" must also
     * be nested, as in "((a) and (b)) and (c)".
     */
    private boolean parseComparison() throws InterpreterException {
        boolean leftBooleanExpression;
        boolean rightBooleanExpression;

        String leftTokenString = parseToken.parseNext();
        if (leftTokenString == null) {
            throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: token expected");
        }
        
        // first parse a possible bracket (with <comparison> inside bracket or just parse a simple statement like "is a equals b"?
        TokenValue leftTokenValue = new TokenValue(leftTokenString);
        // The opening bracket is already consumed, so the recursive call parses what follows it.
        // For "((5 > 6) || (6 > 5)) or (5 > 6)", the left side recurses twice before the outer ')'
        // is checked.
        if (leftTokenValue.isBracketOpen()) {
            // <comparison>
            leftBooleanExpression = parseComparison();

            parseBracketClose();

            String booleanOperator = parseBooleanOperator();
            
            // '(' <comparison> ')'
            parseBracketOpen();
            // The right half is parsed even when the left result already decides the outcome,
            // because its tokens must be consumed for the trailing check in execute. The & and |
            // below then combine two values that are both already computed.
            rightBooleanExpression = parseComparison();
            parseBracketClose();

            // evaluate expression when it is a "composite"
            switch (booleanOperator) {
                case "&&":
                case "and":
                    return leftBooleanExpression & rightBooleanExpression;
                case "||":
                case "or":
                    return leftBooleanExpression | rightBooleanExpression;
                default:
                    throw new InterpreterException("Unsupported boolean operator at [" + parseToken.getParsingOffset() + "]: '" + booleanOperator + "'");
            }
        }
        else {
            String conditionOperationString = parseToken.parseNext();
            if (conditionOperationString == null) {
                throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: token expected");
            }

            TokenValue conditionOperationTokenValue = new TokenValue(conditionOperationString);
            // isComparisonOperator rejects quoted operators, so "1 \"<\" 2" fails here with
            // "invalid condition operator", as main shows.
            if (isComparisonOperator(conditionOperationTokenValue) == false) {
                throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: invalid condition operator '" + conditionOperationString + "'");
            }

            String rightTokenString = parseToken.parseNext();
            if (rightTokenString == null) {
                throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: token expected");
            }
            
            // execute condition operation
            TokenValue rightTokenValue = new TokenValue(rightTokenString);
            // Numbers are compared only when both sides pass TokenValue's number check. "1 >= 0.5"
            // compares 1.0 with 0.5 and is true, and "1 == 1.0" is true because both parse to the
            // same double. If either side is quoted or not a number, the text branch runs, so
            // "\"1\" < 2" compares "1" with "2" as strings.
            if (leftTokenValue.isNumber() && rightTokenValue.isNumber()) {
                double leftNumber = leftTokenValue.getValueAsDouble();
                double rightNumber = rightTokenValue.getValueAsDouble();
                
                switch (conditionOperationString) {
                    case "<":
                        return leftNumber < rightNumber;
                    case "<=":
                        return leftNumber <= rightNumber;
                    case "==":
                        return leftNumber == rightNumber;
                    case ">=":
                        return leftNumber >= rightNumber;
                    case ">":
                        return leftNumber > rightNumber;
                    case "!=":
                        return leftNumber != rightNumber;
                    // contains on numbers works on the token text, not the value: "123 contains 2"
                    // is true, while "1.0 contains 1.00" is false although the values are equal.
                    case "contains":
                        return leftTokenValue.getValueAsText().contains(rightTokenValue.getValueAsText());                    
                    case "!contains":
                        return !leftTokenValue.getValueAsText().contains(rightTokenValue.getValueAsText());                    
                    default:
                        throw new InterpreterException("Unsupported condition operator at [" + parseToken.getParsingOffset() + "]: '" + conditionOperationString + "'");
                }
            }
            else{
                // Quoted tokens lose their quotes here, so "Miller contains \"ll\"" and "Miller
                // contains ll" give the same result. Ordering uses String.compareTo, which is
                // case-sensitive and compares character codes. "2... > 2" is true because "2..."
                // has the same prefix and is longer. "apple" < "Banana" is false because uppercase
                // letters sort first.
                String leftText = leftTokenValue.getValueAsText();
                String rightText = rightTokenValue.getValueAsText();
                switch (conditionOperationString) {
                    case "<":
                        return leftText.compareTo(rightText) < 0;
                    case "<=":
                        return leftText.compareTo(rightText) < 0 | leftText.compareTo(rightText) == 0;
                    case "==":
                        return leftText.compareTo(rightText) == 0;
                    case ">=":
                        return leftText.compareTo(rightText) > 0 | leftText.compareTo(rightText) == 0;
                    case ">":
                        return leftText.compareTo(rightText) > 0;
                    case "!=":
                        return leftText.compareTo(rightText) != 0;
                    case "contains":
                        return leftText.contains(rightText);
                    case "!contains":
                        return !leftText.contains(rightText);
                    default:
                        throw new InterpreterException("Unsupported condition operator at [" + parseToken.getParsingOffset() + "]: '" + conditionOperationString + "'");
                }
            }
        }
    }

    
    /**
     * Brackets, numbers and quoted tokens are never operators; only a plain-text token reaches the
     * set lookup.
     */
    private boolean isComparisonOperator(TokenValue tokenValue) {
        if (tokenValue.isText() == false) {
            return false;
        }

        return COMPARISON_OPERATORS_SET.contains(tokenValue.getValueAsText());
    }
    
    
    /**
     * Consumes one token and throws unless it is "(". Reaching the end of input and reading a
     * wrong token give the same message, though a wrong token has already moved the offset past
     * it.
     */
    private void parseBracketOpen() throws InterpreterException {
        String tokenString = parseToken.parseNext();
        if (tokenString == null) {
            throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: '(' expected");
        }
        
        TokenValue tokenValue = new TokenValue(tokenString);
        if (tokenValue.isBracketOpen() == false) {
            throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: '(' expected");
        }
    }
    

    /**
     * Used after both halves of a composite, so a missing close such as "(5 > 6" is reported as
     * "')' expected".
     */
    private void parseBracketClose() throws InterpreterException {
        String tokenString = parseToken.parseNext();
        if (tokenString == null) {
            throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: ')' expected");
        }
        
        TokenValue tokenValue = new TokenValue(tokenString);
        if (tokenValue.isBracketClose() == false) {
            throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: ')' expected");
        }
    }
    
    
    /**
     * Returns the operator word itself for the composite switch to map. A trailing operator with
     * nothing after it, as in "(5 > 6) and ", passes here and then fails in parseBracketOpen.
     */
    private String parseBooleanOperator() throws InterpreterException {
        String tokenString = parseToken.parseNext();
        if (tokenString == null) {
            throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: boolean operator expected");
        }
        
        TokenValue tokenValue = new TokenValue(tokenString);
        if (tokenValue.isText() == false) {
            throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: boolean operator expected");
        }
        
        if (BOOLEAN_OPERATORS_SET.contains(tokenValue.getValueAsText())) {
            return tokenValue.getValueAsText();
        }
        else {
            throw new InterpreterException("Syntax Error at [" + parseToken.getParsingOffset() + "]: invalid boolean operator '" + tokenString + "'");
        }
    }

    
    /**
     * Collects each distinct name written as ${name}, without replacing anything. The search for
     * "}" starts one character after the name begins, so a name has at least one character. A "${"
     * with no later "}" ends the scan and ignores any further variables. Duplicates collapse in
     * the set, and the list is sorted ignoring case, so "${b}${a}${XXX}${b}" with filtering off
     * gives a, b, XXX.
     */
    public static List<String> getRequiredVariableNames(String parserInput, boolean onlyFormalValidVariableNames) {
        final HashSet<String> variableNamesSet = new HashSet<String>();
        
        final String variableBeginPattern = "${";
        final String variableEndPattern = "}";
        
        int offset = 0;
        int startIndex = parserInput.indexOf(variableBeginPattern, offset);
        while (startIndex != -1) {
            int endIndex = parserInput.indexOf(variableEndPattern, startIndex + variableBeginPattern.length() + 1);
            if (endIndex == -1) {
                break;
            }
            
            String variableName = parserInput.substring(startIndex + variableBeginPattern.length(), endIndex);
            if (onlyFormalValidVariableNames == false) {
                variableNamesSet.add(variableName);
            }
            else {
                if (Utils.isFormalValidVariableName(variableName)) {
                    variableNamesSet.add(variableName);
                }
            }
            
            // Scanning resumes after the closing brace, so "${a${b}}" yields the single name
            // "a${b".
            offset = endIndex + variableEndPattern.length();
            startIndex = parserInput.indexOf(variableBeginPattern, offset);
        }
        
        final ArrayList<String> resultList = new ArrayList<String>(variableNamesSet);
        resultList.sort(String.CASE_INSENSITIVE_ORDER);
        return resultList;
    }

    
    /**
     * Keeps only names that pass Utils.isFormalValidVariableName.
     */
    public static List<String> getRequiredVariableNames(String parserInput) {
        return getRequiredVariableNames(parserInput, true);
    }

    
    /**
     * Inputs expected to fail have their own try, so their exception is printed and the run
     * continues. An exception from any other input ends the run through the outer catch.
     */
    public static void main(String[] args) {
        try {
            String input;
            ConditionInterpreter conditionInterpreter;
            boolean result;

            input = "1 <= 2";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "1 \"<\" 2";
            try {
                conditionInterpreter = new ConditionInterpreter(input);
                System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());
            }
            catch (Exception ex) {
                System.out.println("Input = '" + input + "' | " + ex);
            }

            input = "\"1\" < 2";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "1 >= 0.5";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "2... > 2";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "5 > 6";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "(5 > 6) || (6 > 5)";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "(5 > 6)";
            try {
                conditionInterpreter = new ConditionInterpreter(input);
                System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());
            }
            catch (Exception ex) {
                System.out.println("Input = '" + input + "' | " + ex);
            }

            input = "(5 > 6) and ";
            try {
                conditionInterpreter = new ConditionInterpreter(input);
                System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());
            }
            catch (Exception ex) {
                System.out.println("Input = '" + input + "' | " + ex);
            }

            input = "(5 > 6) || (6 > 5) or";
            try {
                conditionInterpreter = new ConditionInterpreter(input);
                System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());
            }
            catch (Exception ex) {
                System.out.println("Input = '" + input + "' | " + ex);
            }

            input = "Miller contains ll";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "Miller contains \"ll\"";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "Miller !contains ll";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "((5 > 6) || (6 > 5)) or (5 > 6)";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "((5 > 6) || (6 > 5)) and (\"Meier\" == \"ei\")";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "((5 > 6) || (6 > 5)) and (\"Meier\" contains \"ei\")";
            conditionInterpreter = new ConditionInterpreter(input);
            System.out.println("Input = '" + input + "' | Result = " + conditionInterpreter.execute());

            input = "Miller contains \"${A}\"";
            conditionInterpreter = new ConditionInterpreter(input);
            // Variables are applied inside execute, so adding one after construction still works.
            // The getter then exposes the converted input and the replacer's counts.
            conditionInterpreter.addPredefinedVariable("A", "ller");
            result = conditionInterpreter.execute();
            System.out.println("Input = '" + input + "' | A = 'ller' | Converted Input = '" + conditionInterpreter.getReplaceVariableLiteralsInContent().getResultContent() + "' | Result = " + result);
            System.out.println("NumSuccessfulReplaces = " + conditionInterpreter.getReplaceVariableLiteralsInContent().getNumSuccessfulReplaces());
            System.out.println("NumFailedReplaces = " + conditionInterpreter.getReplaceVariableLiteralsInContent().getNumFailedReplaces());

            System.out.println("------");

            // get required variable names
            String parserInput = "${b}${a} cccc ${XXX}, ${#Invalid Variable Name}, ${eee}";
            System.out.println("parserInput = '" + parserInput + "'");
            
            // The default overload filters the five candidate names through
            // Utils.isFormalValidVariableName before sorting.
            List<String> requiredVariableNamesList = getRequiredVariableNames(parserInput);
            if (requiredVariableNamesList.size() == 0) {
                System.out.println("[no required variable names]");
            }
            else {
                for (String variableName : requiredVariableNamesList) {
                    System.out.println("required variable name = '" + variableName + "'");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
