/*
 * Holds one condition in one of two forms chosen by the constructor and evaluates it on demand.
 * The first form is a boolean expression handed to a new ConditionInterpreter along with the
 * stored variables. The second is a regex whose variables are replaced by
 * ReplaceVariableLiteralsInContent before the input text is matched against it. The variables map
 * is stored by reference, so later changes made by the caller affect the next compute.
 */
package com.galnemex.tools.interpreter;

import com.galnemex.tools.text.ReplaceVariableLiteralsInContent;

import java.util.HashMap;
import java.util.Map;

public class ConditionalExpression {
    public static final String EXPRESSION_TYPE_BOOLEAN_EXPRESSION = "booleanExpression";
    public static final String EXPRESSION_TYPE_BOOLEAN_REGEX = "booleanRegex";

    private final String expressionType;
    private String booleanExpression = "";
    private String regexInput = "";
    private String regex = "";
    private final HashMap<String, String> variablesMap;

    
    public ConditionalExpression(String booleanExpression, HashMap<String, String> variablesMap) {
        this.expressionType = EXPRESSION_TYPE_BOOLEAN_EXPRESSION;
        this.booleanExpression = booleanExpression;
        this.variablesMap = variablesMap;
    }
    
    
    public ConditionalExpression(String regexInput, String regex, HashMap<String, String> variablesMap) {
        this.expressionType = EXPRESSION_TYPE_BOOLEAN_REGEX;
        this.regexInput = regexInput;
        this.regex = regex;
        this.variablesMap = variablesMap;
    }

    
    /**
     * Each call builds its evaluator anew. In the regex form only the pattern has variables
     * replaced, never regexInput. String.matches needs the whole input to match: "abc" against "b"
     * is false and against ".*b.*" is true. An empty boolean expression makes the
     * ConditionInterpreter constructor throw.
     */
    public boolean compute() throws Exception {
        if (expressionType.compareTo(EXPRESSION_TYPE_BOOLEAN_EXPRESSION) == 0) {
            ConditionInterpreter conditionInterpreter = new ConditionInterpreter(booleanExpression);
            for (Map.Entry<String, String> entry : variablesMap.entrySet()) {
                conditionInterpreter.addPredefinedVariable(entry.getKey(), entry.getValue());
            }
            
            return conditionInterpreter.execute();
        }
        else if (expressionType.compareTo(EXPRESSION_TYPE_BOOLEAN_REGEX) == 0) {
            ReplaceVariableLiteralsInContent replaceVariableLiteralsInContent = new ReplaceVariableLiteralsInContent(regex, variablesMap);
            replaceVariableLiteralsInContent.execute();
            
            return regexInput.matches(replaceVariableLiteralsInContent.getResultContent());
        }
        else {
            throw new RuntimeException("Invalid expressionType: " + expressionType);
        }
    }

    
    public String getExpressionType() {
        return expressionType;
    }

    
    public String getExpression() {
        switch (expressionType) {
            case EXPRESSION_TYPE_BOOLEAN_EXPRESSION:
                return booleanExpression;
            case EXPRESSION_TYPE_BOOLEAN_REGEX:
                return regex;
            default: {
                throw new RuntimeException("Invalid expressionType: " + expressionType);
            }
        }
    }

    
    /**
     * The boolean form has no input text, so this throws rather than return the empty default.
     */
    public String getRegexInput() throws RuntimeException {
        if (expressionType.compareTo(EXPRESSION_TYPE_BOOLEAN_REGEX) != 0) {
            throw new RuntimeException("Invalid call for expression type = " + expressionType);
        }
        
        return regexInput;
    }
}
