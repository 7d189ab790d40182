package com.galnemex.server.httpsession;

import java.util.Random;

import com.eclipsesource.json.JsonObject;

/**
 * <code>DelayTimeSessionElement</code> is a {@link AbstractSessionElement} that waits a given amount of
 * milliseconds.
 */
public class DelayTimeSessionElement extends AbstractSessionElement {
    private String title = "";                  // Title of delay element (Mandatory, must not be null).
    private long delayTimeMillis = 0;           // Wait delayTimeMillis milliseconds (Mandatory).
    /**
     * Kept in 0..100 by every setter and by the value-taking constructor, which keeps the
     * randomized delay from going negative.
     */
    private int randomDeviationPercent = 0;     // Allowed random deviation in percentage (0-100) (Mandatory).

    /**
     * Seeded from System.nanoTime() so that separately created elements draw different delay
     * sequences.
     */
    private Random random = new Random(System.nanoTime());


    /**
     * Constructor
     *
     * @param newTitle the title. Must not be null.
     * @param newDelayTimeMillis delayTimeMillis.
     * @param newRandomDeviationPercent randomDeviationPercent
     */
    public DelayTimeSessionElement(String newTitle, long newDelayTimeMillis, int newRandomDeviationPercent) {
        super(TYPE_DELAY_TIME);

        if (newTitle == null) {
            throw new HttpSessionInvalidDataException("title is null");
        }

        // Zero is allowed and means no wait.
        if (newDelayTimeMillis < 0) {
            throw new HttpSessionInvalidDataException("delayTimeMillis value out of valid range");
        }

        if ((newRandomDeviationPercent < 0) || (newRandomDeviationPercent > 100)) {
            throw new HttpSessionInvalidDataException("randomDeviationPercent value out of valid range");
        }

        title = newTitle;
        delayTimeMillis = newDelayTimeMillis;
        randomDeviationPercent = newRandomDeviationPercent;
    }


    /**
     * Constructor
     */
    public DelayTimeSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                   boolean measureSessionTimeElement) {

        super(TYPE_DELAY_TIME, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        if (delayTimeMillis < 0) {
            throw new HttpSessionInvalidDataException("delayTimeMillis value out of valid range");
        }

        if ((randomDeviationPercent < 0) || (randomDeviationPercent > 100)) {
            throw new HttpSessionInvalidDataException("randomDeviationPercent value out of valid range");
        }

        if (title == null) {
            throw new HttpSessionInvalidDataException("title is null");
        }

        // Load and parse given JSON string

        delayTimeMillis = sessionElementObject.getLong("delayTimeMillis", 0);

        randomDeviationPercent = sessionElementObject.getInt("randomDeviationPercent", 0);

        title = sessionElementObject.getString("title", "");
    }


    /**
     * Returns a complete clone of this session element.
     *
     * @return Cloned session element object.
     */
    @Override
    public DelayTimeSessionElement clone() {
        // Built through the validating constructor, so the clone gets its own Random instance and
        // is checked the same way as a new element.
        DelayTimeSessionElement clonedElement = new DelayTimeSessionElement(new String(title), delayTimeMillis, randomDeviationPercent);

        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    /**
     * Returns delayTimeMillis milliseconds.
     *
     * @return delayTimeMillis.
     */
    public long getDelayTimeMillis() {
        return delayTimeMillis;
    }


    /**
     * Sets number of delayTimeMillis milliseconds.
     *
     * @param newDelayTimeMillis delayTimeMillis.
     */
    public void setDelayTimeMillis(long newDelayTimeMillis) {
        if (newDelayTimeMillis < 0) {
            throw new HttpSessionInvalidDataException("delayTimeMillis value out of valid range");
        }

        delayTimeMillis = newDelayTimeMillis;
    }


    /**
     * Returns allowed random deviation in percentage (0-100).
     *
     * @return randomDeviationPercent.
     */
    public int getRandomDeviationPercent() {
        return randomDeviationPercent;
    }


    /**
     * Sets allowed random deviation in percentage (0-100).
     *
     * @param newRandomDeviationPercent value.
     */
    public void setRandomDeviationPercent(int newRandomDeviationPercent) {
        if ((newRandomDeviationPercent < 0) || (newRandomDeviationPercent > 100)) {
            throw new HttpSessionInvalidDataException("randomDeviationPercent value out of valid range");
        }

        randomDeviationPercent = newRandomDeviationPercent;
    }


    /**
     * Return the real delay time calculated based on a random algorithm out of delayTimeMillis and randomDeviationPercent.
     * A new random value is calculated on each call.
     *
     * @return Transient calculated delay time in milliseconds.
     */
    public long getTransientRandomizedDelayTime() {
        long transientRandomizedDelayTime;

        // With no deviation the stored value is returned as is, so no random value is drawn.
        if (randomDeviationPercent == 0) {
            transientRandomizedDelayTime = delayTimeMillis;
        } else {
            // The factor (nextDouble() * 2.0) - 1.0 lies in [-1.0, 1.0), so the result spreads
            // evenly around delayTimeMillis by up to randomDeviationPercent of it. Example: 1000
            // ms at 10 % gives 1000 + f * 1000 * 0.10, which is between 900 and 1100 ms after
            // rounding. Since the percent is at most 100, the result is never below 0.
            transientRandomizedDelayTime = Math.round(delayTimeMillis + ((random.nextDouble() * 2.0) - 1.0) * delayTimeMillis *
                                                                              (randomDeviationPercent / 100.0));
        }

        return transientRandomizedDelayTime;
    }


    /**
     * Gets the title.
     *
     * @return the title.
     */
    public String getTitle() {
        return title;
    }


    /**
     * Sets the title.
     *
     * @param newTitle the title. Must not be null.
     */
    public void setTitle(String newTitle) {
        if (newTitle == null) {
            throw new HttpSessionInvalidDataException("title is null");
        }

        title = newTitle;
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

        // The key names must match the ones read by the JSON constructor for the element to load
        // again.
        jsonObject.add("title", title);
        jsonObject.add("delayTimeMillis", delayTimeMillis);
        jsonObject.add("randomDeviationPercent", randomDeviationPercent);

        return jsonObject;
    }


    /**
     * Dumps content of this session element to STDOUT.
     */
    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("title = " + title);
        System.out.println("delayTimeMillis = " + delayTimeMillis);
        System.out.println("randomDeviationPercent = " + randomDeviationPercent);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }

}
