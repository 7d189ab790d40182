package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * <code>ClientCertificateSessionElement</code> is a {@link AbstractSessionElement} that presents an SSL/TLS
 * client certificate (PKCS#12, certificate and private key) to the given hosts and ports. The
 * certificate is either a file of a testplan with its password, or taken from two tokens of the
 * current line of an input file element: the PKCS#12 data as Base64 and the password.
 */
public class ClientCertificateSessionElement extends AbstractSessionElement {
    /**
     * The codes are stored as "certSource" in the JSON data, so their values must stay stable. -1
     * is only the default for a missing key, and the JSON constructor never accepts it.
     */
    public static final int CERT_SOURCE_INVALID = -1;
    public static final int CERT_SOURCE_DIRECT_FILE = 1;
    public static final int CERT_SOURCE_INPUT_FILE = 2;

    public static final HashSet<Integer> VALID_CERT_SOURCES_SET = new HashSet<Integer>(Arrays.asList(
            CERT_SOURCE_DIRECT_FILE,
            CERT_SOURCE_INPUT_FILE
            ));

    private String applyForHosts = "";                  // Mandatory: not null and not empty.
    private String applyForPorts = "";                  // Checked by VerifyBasicInput.verifyPortWithWildcards().
    private int certSource = CERT_SOURCE_INVALID;
    private long directProjectId = -1;                  // CERT_SOURCE_DIRECT_FILE: project of the testplan holding the file.
    private long directTestplanId = -1;                 // CERT_SOURCE_DIRECT_FILE: testplan holding the file.
    private String directCertFileName = "";             // CERT_SOURCE_DIRECT_FILE: PKCS#12 file name.
    private String directCertPasswordB64 = "";          // CERT_SOURCE_DIRECT_FILE: password of the file, Base64 encoded.
    private long inputFileSessionElementId = -1;        // CERT_SOURCE_INPUT_FILE: id of the input file element.
    private int inputFileCertB64TokenIndex = -1;        // CERT_SOURCE_INPUT_FILE: 0-based token index of the PKCS#12 data (Base64).
    private int inputFilePasswordTokenIndex = -1;       // CERT_SOURCE_INPUT_FILE: 0-based token index of the password.

    //transient data (not part of the default JSON data) --------------------------------------------
    private boolean directCertFileExists = false;
    //-----------------------------------------------------------------------------------------------


    /**
     * Used by clone(); gets a new element id.
     */
    private ClientCertificateSessionElement() {
        // All fields keep their defaults here, including directCertFileExists = false; clone()
        // sets the persistent fields afterwards.
        super(TYPE_CLIENT_CERTIFICATE);
    }


    /**
     * Constructor. Only the fields of the stored certificate source are read.
     */
    public ClientCertificateSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                           boolean measureSessionTimeElement) {

        super(TYPE_CLIENT_CERTIFICATE, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        // Missing keys fall back to "" and -1. The checks below decide whether such a value is
        // accepted.
        applyForHosts = sessionElementObject.getString("applyForHosts", "");
        applyForPorts = sessionElementObject.getString("applyForPorts", "");
        certSource = sessionElementObject.getInt("certSource", CERT_SOURCE_INVALID);

        // A value of only whitespace, e.g. "  ", counts as empty; the stored value itself is not
        // trimmed.
        if (applyForHosts.trim().length() == 0) {
            throw new HttpSessionInvalidDataException("applyForHosts is empty");
        }
        if (VerifyBasicInput.verifyPortWithWildcards(applyForPorts) == false) {
            throw new HttpSessionInvalidDataException("applyForPorts is invalid");
        }
        // Checked before the switch, so the switch needs no default branch.
        if (VALID_CERT_SOURCES_SET.contains(certSource) == false) {
            throw new HttpSessionInvalidDataException("Invalid certSource");
        }

        // Fields of the other certificate source keep their defaults ("" or -1) and are still
        // written by toJsonObject().
        switch (certSource) {
            case CERT_SOURCE_DIRECT_FILE:
                // Only the file name is verified below. The project id, testplan id and password
                // are stored as given, so -1 or "" may remain.
                directProjectId = sessionElementObject.getLong("directProjectId", -1);
                directTestplanId = sessionElementObject.getLong("directTestplanId", -1);
                directCertFileName = sessionElementObject.getString("directCertFileName", "");
                directCertPasswordB64 = sessionElementObject.getString("directCertPasswordB64", "");
                if (VerifyBasicInput.verifyFileOrDirectoryName(directCertFileName) == false) {
                    throw new HttpSessionInvalidDataException("Invalid directCertFileName");
                }
                break;

            case CERT_SOURCE_INPUT_FILE:
                inputFileSessionElementId = sessionElementObject.getLong("inputFileSessionElementId", -1);
                inputFileCertB64TokenIndex = sessionElementObject.getInt("inputFileCertB64TokenIndex", -1);
                inputFilePasswordTokenIndex = sessionElementObject.getInt("inputFilePasswordTokenIndex", -1);
                // 0 is a valid id. Only negative values are rejected, including -1 for a missing
                // key.
                if (inputFileSessionElementId < 0) {
                    throw new HttpSessionInvalidDataException("Invalid inputFileSessionElementId");
                }
                // Both indexes are 0-based. Equal indexes are not rejected, and no upper limit is
                // checked here.
                if ((inputFileCertB64TokenIndex < 0) || (inputFilePasswordTokenIndex < 0)) {
                    throw new HttpSessionInvalidDataException("Invalid input file token index");
                }
                break;
        }
    }


    /**
     * Returns a complete clone of this session element with a new element id. The reference to the
     * input file element is copied as it is; HttpSession.cloneElementList() relinks it. The
     * transient data is not copied.
     *
     * @return Cloned session element object.
     */
    @Override
    public ClientCertificateSessionElement clone() {
        ClientCertificateSessionElement clonedElement = new ClientCertificateSessionElement();
        clonedElement.applyForHosts = new String(applyForHosts);
        clonedElement.applyForPorts = new String(applyForPorts);
        clonedElement.certSource = certSource;
        clonedElement.directProjectId = directProjectId;
        clonedElement.directTestplanId = directTestplanId;
        clonedElement.directCertFileName = new String(directCertFileName);
        clonedElement.directCertPasswordB64 = new String(directCertPasswordB64);
        // Still refers to the input file element of the original list until it is relinked.
        clonedElement.inputFileSessionElementId = inputFileSessionElementId;
        clonedElement.inputFileCertB64TokenIndex = inputFileCertB64TokenIndex;
        clonedElement.inputFilePasswordTokenIndex = inputFilePasswordTokenIndex;

        // directCertFileExists is not copied, so the clone reports false until the caller sets it
        // again.
        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    public int getCertSource() {
        return certSource;
    }


    public long getDirectProjectId() {
        return directProjectId;
    }


    public long getDirectTestplanId() {
        return directTestplanId;
    }


    public String getDirectCertFileName() {
        return directCertFileName;
    }


    public String getApplyForHosts() {
        return applyForHosts;
    }


    public String getApplyForPorts() {
        return applyForPorts;
    }


    public String getDirectCertPasswordB64() {
        return directCertPasswordB64;
    }


    public int getInputFileCertB64TokenIndex() {
        return inputFileCertB64TokenIndex;
    }


    public int getInputFilePasswordTokenIndex() {
        return inputFilePasswordTokenIndex;
    }


    public long getInputFileSessionElementId() {
        return inputFileSessionElementId;
    }


    /**
     * Allowed only for CERT_SOURCE_INPUT_FILE, so a file-based element never gets an input file
     * reference. The id must not be negative, as in the constructor.
     */
    public void setInputFileSessionElementId(long inputFileSessionElementId) {
        if (certSource != CERT_SOURCE_INPUT_FILE) {
            throw new HttpSessionInvalidDataException("Certificate source CERT_SOURCE_INPUT_FILE required");
        }
        if (inputFileSessionElementId < 0) {
            throw new HttpSessionInvalidDataException("Invalid inputFileSessionElementId");
        }
        this.inputFileSessionElementId = inputFileSessionElementId;
    }


    /**
     * Sets the transient flag whether the certificate file exists, as found by the caller.
     */
    public void setTransientDirectCertFileExists(boolean directCertFileExists) {
        // Not checked against certSource. The flag is only output by toJsonObject(true), and only
        // for CERT_SOURCE_DIRECT_FILE.
        this.directCertFileExists = directCertFileExists;
    }


    /**
     * Converts this session element to a JSON object.
     *
     * @return JSON object.
     */
    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();

        addAbstractSessionElementJsonData(jsonObject);

        jsonObject.add("applyForHosts", applyForHosts);
        jsonObject.add("applyForPorts", applyForPorts);
        jsonObject.add("certSource", certSource);
        jsonObject.add("directProjectId", directProjectId);
        jsonObject.add("directTestplanId", directTestplanId);
        jsonObject.add("directCertFileName", directCertFileName);
        // The password is part of the JSON data, unlike in dumpToStdout(), so the constructor can
        // rebuild the element from it.
        jsonObject.add("directCertPasswordB64", directCertPasswordB64);
        jsonObject.add("inputFileSessionElementId", inputFileSessionElementId);
        jsonObject.add("inputFileCertB64TokenIndex", inputFileCertB64TokenIndex);
        jsonObject.add("inputFilePasswordTokenIndex", inputFilePasswordTokenIndex);

        return jsonObject;
    }


    /**
     * With true the transient data is added (only for a certificate file), which the JSON
     * constructor ignores.
     */
    public JsonObject toJsonObject(boolean includeTransientContext) {
        // Built on toJsonObject(), so both outputs are identical apart from the one transient key.
        JsonObject jsonObject = toJsonObject();

        // For CERT_SOURCE_INPUT_FILE the flag is never added, even with true.
        if (includeTransientContext && (certSource == CERT_SOURCE_DIRECT_FILE)) {
            jsonObject.add("directCertFileExists", directCertFileExists);
        }

        return jsonObject;
    }


    /**
     * Dumps content of this session element to STDOUT. The password is not printed.
     */
    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("applyForHosts = " + applyForHosts);
        System.out.println("applyForPorts = " + applyForPorts);
        System.out.println("certSource = " + certSource);
        System.out.println("directProjectId = " + directProjectId);
        System.out.println("directTestplanId = " + directTestplanId);
        System.out.println("directCertFileName = " + directCertFileName);
        System.out.println("inputFileSessionElementId = " + inputFileSessionElementId);
        System.out.println("inputFileCertB64TokenIndex = " + inputFileCertB64TokenIndex);
        System.out.println("inputFilePasswordTokenIndex = " + inputFilePasswordTokenIndex);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
