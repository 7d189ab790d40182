/*
 * Classifies one token string once, in the constructor, as open bracket, close bracket, number,
 * double-quoted text or plain text, in that priority order, and exposes typed accessors. Numbers
 * are checked before quotes, but a number must start with a sign or digit, so "\"1\"" counts as
 * quoted text.
 */
package com.galnemex.tools.interpreter;

public class TokenValue {
    public final static String TYPE_BRACKET_OPEN = "bracketOpen";
    public final static String TYPE_BRACKET_CLOSE = "bracketClose";
    public final static String TYPE_TEXT = "text";
    public final static String TYPE_DOUBLE_QUOTE_TEXT = "doubleQuoteText";
    public final static String TYPE_NUMBER = "number";

    private final String token; 
    private final String valueType;

    
    public TokenValue(String token) {
        this.token = token;
        
        if (token.compareTo("(") == 0) {
            valueType = TYPE_BRACKET_OPEN;
        }
        else if (token.compareTo(")") == 0) {
            valueType = TYPE_BRACKET_CLOSE;
        }
        else if (_isNumber(token)) {
            valueType = TYPE_NUMBER;
        }
        else if (_isDoubleQuoteText(token)) {
            valueType = TYPE_DOUBLE_QUOTE_TEXT;
        }
        else {
            valueType = TYPE_TEXT;
        }
    }
    
    
    public String getValueType() {
        return valueType;
    }
    
    
    public boolean isBracketOpen() {
        return valueType.compareTo(TYPE_BRACKET_OPEN) == 0;
    }

    
    public boolean isBracketClose() {
        return valueType.compareTo(TYPE_BRACKET_CLOSE) == 0;
    }
    
    
    public boolean isNumber() {
        return valueType.compareTo(TYPE_NUMBER) == 0;
    }
    
    
    public boolean isText() {
        return valueType.compareTo(TYPE_TEXT) == 0;
    }
    
    
    public boolean isDoubleQuoteText() {
        return valueType.compareTo(TYPE_DOUBLE_QUOTE_TEXT) == 0;
    }
    
    
    /**
     * Only quoted text has its first and last characters stripped, so "\"ll\"" gives ll and "\"\""
     * gives the empty string. Every other type returns the token unchanged.
     */
    public String getValueAsText() {
        if (valueType.compareTo(TYPE_DOUBLE_QUOTE_TEXT) == 0) {
            return token.substring(1, token.length() - 1);
        }

        return token;
    }
    
    
    /**
     * Only number tokens pass, and _isNumber admits only forms Double.parseDouble accepts, such as
     * "+3", "-2.5" and "5.".
     */
    public double getValueAsDouble() throws InterpreterException {
        if (valueType.compareTo(TYPE_NUMBER) != 0) {
            throw new InterpreterException("The token value is not a number");
        }
        
        return Double.parseDouble(token);
    }
    
    
    /**
     * Accepts an optional leading sign, then digits with at most one decimal point, which must
     * follow a digit. "-3.25" and "7." pass; ".5", "-.5", "1.2.3", "+" and "1e5" fail and are
     * treated as text.
     */
    private static boolean _isNumber(String token) {
        if (token.length() == 0) {
           return false;
        }
        
        int numDigits = 0;
        int numDecimalPoints = 0;
        for (int x = 0; x < token.length(); x++) {
           final char c = token.charAt(x);
           
           if (x == 0) {
              if ((c == '+') || (c == '-')) {
                  continue;
              }
              
              if ((c < '0') || (c > '9')) {
                 return false;
              }
              
              numDigits += 1;
           }
           else {
              if (c == '.') {
                  if ((numDigits > 0) && (numDecimalPoints == 0)) {
                      numDecimalPoints += 1;
                      continue;
                  }
                  else {
                      return false;
                  }
              }
              
              if ((c < '0') || (c > '9')) {
                 return false;
              }
              
              numDigits += 1;
           }
        }
        
        return numDigits > 0;
     }

    
    /**
     * A lone double quote cannot be both the opening and closing quote, so it stays plain text.
     */
    private static boolean _isDoubleQuoteText(String token) { 
       if (token.length() < 2) {
          return false;
       }

       if ((token.startsWith("\"")) && (token.endsWith("\""))) {
          return true; 
       }

       return false;
    }
}
