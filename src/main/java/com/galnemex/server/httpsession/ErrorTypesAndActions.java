package com.galnemex.server.httpsession;

import java.util.Arrays;
import java.util.HashSet;

/**
 * What happens when the execution of a URL fails: the type under which the failure is reported
 * (none, warning, error, fatal error) together with the action that follows (continue the
 * session, abort the session, abort the simulated user, abort the test). The codes are stored in
 * the "errorAction" of URL session elements, so their values must stay stable.
 */
public class ErrorTypesAndActions {

    /**
     * A new code must be added to VALID_ERROR_ACTIONS_SET and to errorActionToString() as well,
     * otherwise it is displayed as "???".
     */
    public static final int ERROR_ACTION_IGNORE_CONTINUE_SESSION = 1;
    public static final int ERROR_ACTION_WARNING_CONTINUE_SESSION = 2;
    public static final int ERROR_ACTION_WARNING_ABORT_SESSION = 3;
    public static final int ERROR_ACTION_ERROR_CONTINUE_SESSION = 4;
    public static final int ERROR_ACTION_ERROR_ABORT_SESSION = 5;        // default of URL session elements
    public static final int ERROR_ACTION_FATAL_ERROR_ABORT_USER = 6;
    public static final int ERROR_ACTION_FATAL_ERROR_ABORT_TEST = 7;

    /**
     * Contains exactly the seven codes above. For example, 0 and 8 are not members.
     */
    public static final HashSet<Integer> VALID_ERROR_ACTIONS_SET = new HashSet<Integer>(Arrays.asList(
            ERROR_ACTION_IGNORE_CONTINUE_SESSION,
            ERROR_ACTION_WARNING_CONTINUE_SESSION,
            ERROR_ACTION_WARNING_ABORT_SESSION,
            ERROR_ACTION_ERROR_CONTINUE_SESSION,
            ERROR_ACTION_ERROR_ABORT_SESSION,
            ERROR_ACTION_FATAL_ERROR_ABORT_USER,
            ERROR_ACTION_FATAL_ERROR_ABORT_TEST
            ));

    public static String errorActionToString(int errorAction) {
        switch (errorAction) {
            case ERROR_ACTION_IGNORE_CONTINUE_SESSION: return "Ignore Error, Continue Session";
            case ERROR_ACTION_WARNING_CONTINUE_SESSION: return "Report Warning, Continue Session";
            case ERROR_ACTION_WARNING_ABORT_SESSION: return "Report Warning, Abort Session";
            case ERROR_ACTION_ERROR_CONTINUE_SESSION: return "Report Error, Continue Session";
            case ERROR_ACTION_ERROR_ABORT_SESSION: return "Report Error, Abort Session";
            case ERROR_ACTION_FATAL_ERROR_ABORT_USER: return "Report Fatal Error, Abort User";
            case ERROR_ACTION_FATAL_ERROR_ABORT_TEST: return "Report Fatal Error, Abort Test";
        }
        // Unknown codes produce "???" instead of throwing, so dumps never fail.
        return "???";
    }
}
