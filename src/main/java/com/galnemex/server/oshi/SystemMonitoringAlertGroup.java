package com.galnemex.server.oshi;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Container to store the settings of a system monitoring alert group and its list of alert device assigners.
 * The settings can be written to and read from a JSON config file. Use addAlertDeviceAssigner() to assign an alert
 * device.
 */
public class SystemMonitoringAlertGroup implements Comparable<SystemMonitoringAlertGroup>
{
  public static final String DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_NO_ALERT = "no alert";
  public static final String DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_INFO = "info";
  public static final String DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_WARNING = "warning";
  public static final String DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_ERROR = "error";

  /**
   * The set is unmodifiable, so the allowed disconnect alert types cannot be extended at run time.
   */
  public static final Set<String> DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPES_SET //
      = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_NO_ALERT,
          DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_INFO, //
          DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_WARNING, //
          DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_ERROR)));

  /**
   * This id is not checked for uniqueness here; the JSON constructor uses -1 when the key is
   * missing.
   */
  private final long alertGroupId; // unique id of this alert group
  private String alertGroupTitle; // the title of this alert group
  private String alertGroupDescription; // the description of this alert group
  private boolean alertGroupEnabled; // true when alerting for this group is enabled

  private boolean reportRuleWarnings; // send alerts when measuring rules generated warnings
  private boolean reportRuleErrors; // send alerts when measuring rules generated errors
  private boolean repeatRuleAlerts; // true to enable to repeat rule alerts
  /**
   * Never negative; the constructors and the setter reject values below 0.
   */
  private int delayRuleAlertsRepeatCount; // delay rule alerts repeat count when repeatRuleAlerts is true
  private String onActiveOshiSystemsDisconnectAlertType; // one of DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_* values

  /**
   * Final and created by each constructor, so it is never null, but getAlertDeviceAssignerList
   * hands out this same mutable list.
   */
  private final ArrayList<SystemMonitoringAlertGroupDeviceAssigner> alertDeviceAssignerList;

  /**
   * Creates an empty alert group object. Use addAlertDeviceAssigner() to assign an alert device.
   * 
   * @param alertGroupId
   *          a unique id of this object
   * @param alertGroupTitle
   *          a title for this alert group
   * @param alertGroupDescription
   *          a description for this alert group
   * @param alertGroupEnabled
   *          true when alerting for this group is enabled
   * @param reportRuleWarnings
   *          true to send alerts when measuring rules generated warnings
   * @param reportRuleErrors
   *          true to send alerts when measuring rules generated errors
   * @param repeatRuleAlerts
   *          true to enable to repeat rule alerts
   * @param delayRuleAlertsRepeatCount
   *          delay rule alerts repeat count when <i>repeatRuleAlerts</i> is <b>true</b>
   * @param onActiveOshiSystemsDisconnectAlertType
   *          the alert type, one of DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_* values
   * @throws IllegalArgumentException
   *           if any argument is invalid
   */
  public SystemMonitoringAlertGroup(long alertGroupId, String alertGroupTitle, String alertGroupDescription,
      boolean alertGroupEnabled, //
      boolean reportRuleWarnings, boolean reportRuleErrors, //
      boolean repeatRuleAlerts, int delayRuleAlertsRepeatCount, //
      String onActiveOshiSystemsDisconnectAlertType) throws IllegalArgumentException
  {
    // The list is created before validation, but a failed check still throws, so a partly built
    // object is never returned.
    this.alertDeviceAssignerList = new ArrayList<SystemMonitoringAlertGroupDeviceAssigner>();

    // A null title throws a NullPointerException rather than an IllegalArgumentException.
    if (alertGroupTitle.trim().length() == 0)
    {
      throw new IllegalArgumentException("alertGroupTitle is a blank string");
    }
    if (delayRuleAlertsRepeatCount < 0)
    {
      throw new IllegalArgumentException("Invalid value of delayRuleAlertsRepeatCount : " + delayRuleAlertsRepeatCount);
    }
    if (!SystemMonitoringAlertGroup.DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPES_SET
        .contains(onActiveOshiSystemsDisconnectAlertType))
    {
      throw new IllegalArgumentException(
          "Invalid value of onActiveOshiSystemsDisconnectAlertType : " + onActiveOshiSystemsDisconnectAlertType);
    }

    this.alertGroupId = alertGroupId;
    this.alertGroupTitle = alertGroupTitle;
    this.alertGroupDescription = alertGroupDescription;
    this.alertGroupEnabled = alertGroupEnabled;
    this.reportRuleWarnings = reportRuleWarnings;
    this.reportRuleErrors = reportRuleErrors;
    this.repeatRuleAlerts = repeatRuleAlerts;
    this.delayRuleAlertsRepeatCount = delayRuleAlertsRepeatCount;
    this.onActiveOshiSystemsDisconnectAlertType = onActiveOshiSystemsDisconnectAlertType;
  }

  /**
   * Creates a SystemMonitoringAlertGroup object from a JsonObject which were read from a server config file.
   * 
   * @param o
   *          a JsonObject.
   * @throws IllegalArgumentException
   *           if <i>o</i> has invalid content
   */
  public SystemMonitoringAlertGroup(JsonObject o) throws IllegalArgumentException
  {
    this.alertGroupId = o.getLong("alertGroupId", -1);
    this.alertGroupTitle = o.getString("alertGroupTitle", "");
    this.alertGroupDescription = o.getString("alertGroupDescription", "");
    this.alertGroupEnabled = o.getBoolean("alertGroupEnabled", false);
    this.reportRuleWarnings = o.getBoolean("reportRuleWarnings", false);
    this.reportRuleErrors = o.getBoolean("reportRuleErrors", false);
    this.repeatRuleAlerts = o.getBoolean("repeatRuleAlerts", false);
    // Missing keys fall back to values such as -1 or "", which the checks below reject, so the
    // repeat count and alert type are in effect required in the file.
    this.delayRuleAlertsRepeatCount = o.getInt("delayRuleAlertsRepeatCount", -1);
    this.onActiveOshiSystemsDisconnectAlertType = o.getString("onActiveOshiSystemsDisconnectAlertType", "");
    this.alertDeviceAssignerList = new ArrayList<SystemMonitoringAlertGroupDeviceAssigner>();

    // Unlike the other keys, this array has no default; a missing key makes get return null and
    // the asArray call then fails.
    JsonArray alertDeviceAssignerArray = o.get("alertDeviceAssignerArray").asArray();
    // iterate through the array and recreate all objects
    Iterator<JsonValue> it = alertDeviceAssignerArray.iterator();
    // Assigners from the file are added without the duplicate device id check done by
    // addAlertDeviceAssigner.
    while (it.hasNext())
    {
      JsonValue jsonValue = it.next();
      // recreate the SystemMonitoringAlertGroupDeviceAssigner object from given json object
      // and add it to the list array
      SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner = new SystemMonitoringAlertGroupDeviceAssigner(
          jsonValue.asObject());
      this.alertDeviceAssignerList.add(alertDeviceAssigner);
    }

    // The validation runs only after the assigners have been read, so an error in the assigner
    // array is reported before a blank title.
    if (this.alertGroupTitle.trim().length() == 0)
    {
      throw new IllegalArgumentException("alertGroupTitle is a blank string");
    }
    if (this.delayRuleAlertsRepeatCount < 0)
    {
      throw new IllegalArgumentException(
          "Invalid value of delayRuleAlertsRepeatCount : " + this.delayRuleAlertsRepeatCount);
    }
    if (!SystemMonitoringAlertGroup.DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPES_SET
        .contains(this.onActiveOshiSystemsDisconnectAlertType))
    {
      throw new IllegalArgumentException("Invalid value of onActiveOshiSystemsDisconnectAlertType : "
          + this.onActiveOshiSystemsDisconnectAlertType);
    }
  }

  /**
   * Returns alertGroupId.
   * 
   * @return see above.
   */
  public long getAlertGroupId()
  {
    return this.alertGroupId;
  }

  /**
   * Returns alertGroupTitle.
   * 
   * @return see above.
   */
  public String getAlertGroupTitle()
  {
    return this.alertGroupTitle;
  }

  /**
   * Returns alertGroupDescription.
   * 
   * @return see above.
   */
  public String getAlertGroupDescription()
  {
    return this.alertGroupDescription;
  }

  /**
   * Returns alertGroupEnabled.
   * 
   * @return see above.
   */
  public boolean isAlertGroupEnabled()
  {
    return this.alertGroupEnabled;
  }

  /**
   * Returns reportRuleWarnings.
   * 
   * @return see above.
   */
  public boolean isReportRuleWarnings()
  {
    return this.reportRuleWarnings;
  }

  /**
   * Returns reportRuleErrors.
   * 
   * @return see above.
   */
  public boolean isReportRuleErrors()
  {
    return this.reportRuleErrors;
  }

  /**
   * Returns repeatRuleAlerts.
   * 
   * @return see above.
   */
  public boolean isRepeatRuleAlerts()
  {
    return this.repeatRuleAlerts;
  }

  /**
   * Returns delayRuleAlertsRepeatCount.
   * 
   * @return see above.
   */
  public int getDelayRuleAlertsRepeatCount()
  {
    return this.delayRuleAlertsRepeatCount;
  }

  /**
   * Returns onActiveOshiSystemsDisconnectAlertType.
   * 
   * @return see above.
   */
  public String getOnActiveOshiSystemsDisconnectAlertType()
  {
    return this.onActiveOshiSystemsDisconnectAlertType;
  }

  /**
   * Returns the list of alert device assigners for this alert group.
   * 
   * @return the list.
   */
  public List<SystemMonitoringAlertGroupDeviceAssigner> getAlertDeviceAssignerList()
  {
    return this.alertDeviceAssignerList;
  }

  /**
   * Sets alertGroupTitle.
   * 
   * @param alertGroupTitle
   *          see above.
   * @throws IllegalArgumentException
   *           if <i>alertGroupTitle</i> is a blank string
   */
  public void setAlertGroupTitle(String alertGroupTitle) throws IllegalArgumentException
  {
    // Only whitespace-only or empty titles are rejected, so the title used for sorting in
    // compareTo is never blank.
    if (alertGroupTitle.trim().length() == 0)
    {
      throw new IllegalArgumentException("alertGroupTitle is a blank string");
    }

    this.alertGroupTitle = alertGroupTitle;
  }

  /**
   * Sets alertGroupDescription.
   * 
   * @param alertGroupDescription
   *          see above.
   */
  public void setAlertGroupDescription(String alertGroupDescription)
  {
    this.alertGroupDescription = alertGroupDescription;
  }

  /**
   * Sets alertGroupEnabled.
   * 
   * @param alertGroupEnabled
   *          see above.
   */
  public void setAlertGroupEnabled(boolean alertGroupEnabled)
  {
    this.alertGroupEnabled = alertGroupEnabled;
  }

  /**
   * Sets reportRuleWarnings.
   * 
   * @param reportRuleWarnings
   *          see above.
   */
  public void setReportRuleWarnings(boolean reportRuleWarnings)
  {
    this.reportRuleWarnings = reportRuleWarnings;
  }

  /**
   * Sets reportRuleErrors.
   * 
   * @param reportRuleErrors
   *          see above.
   */
  public void setReportRuleErrors(boolean reportRuleErrors)
  {
    this.reportRuleErrors = reportRuleErrors;
  }

  /**
   * Sets repeatRuleAlerts.
   * 
   * @param repeatRuleAlerts
   *          see above.
   */
  public void setRepeatRuleAlerts(boolean repeatRuleAlerts)
  {
    this.repeatRuleAlerts = repeatRuleAlerts;
  }

  /**
   * Sets delayRuleAlertsRepeatCount.
   * 
   * @param delayRuleAlertsRepeatCount
   *          see above.
   * @throws IllegalArgumentException
   *           if <i>delayRuleAlertsRepeatCount</i> is &lt; 0
   */
  public void setDelayRuleAlertsRepeatCount(int delayRuleAlertsRepeatCount) throws IllegalArgumentException
  {
    if (delayRuleAlertsRepeatCount < 0)
    {
      throw new IllegalArgumentException("Invalid value of delayRuleAlertsRepeatCount : " + delayRuleAlertsRepeatCount);
    }

    this.delayRuleAlertsRepeatCount = delayRuleAlertsRepeatCount;
  }

  /**
   * Sets onActiveOshiSystemsDisconnectAlertType.
   * 
   * @param onActiveOshiSystemsDisconnectAlertType
   *          one of DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPE_* values
   * @throws IllegalArgumentException
   *           if <i>onActiveOshiSystemsDisconnectAlertType</i> is invalid
   */
  public void setOnActiveOshiSystemsDisconnectAlertType(String onActiveOshiSystemsDisconnectAlertType)
      throws IllegalArgumentException
  {
    if (!SystemMonitoringAlertGroup.DISCONNECTED_OSHI_SYSTEMS_ALERT_TYPES_SET
        .contains(onActiveOshiSystemsDisconnectAlertType))
    {
      throw new IllegalArgumentException(
          "Invalid value of onActiveOshiSystemsDisconnectAlertType : " + onActiveOshiSystemsDisconnectAlertType);
    }

    this.onActiveOshiSystemsDisconnectAlertType = onActiveOshiSystemsDisconnectAlertType;
  }

  /**
   * Adds a new alert device assigner with the given <i>assignerId</i> to this object.
   * 
   * @param assignerId
   *          the assigner id.
   * @param alertDeviceId
   *          the alert device id.
   * @param alertDeviceType
   *          must be ALERT_DEVICE_TYPE_SMS, ALERT_DEVICE_TYPE_EMAIL, ALERT_DEVICE_TYPE_MOBILE_COMPANION or
   *          ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK.
   * @throws IllegalArgumentException
   *           if <i>alertDeviceId</i> is already assigned or <i>alertDeviceType</i> is invalid
   */
  public void addAlertDeviceAssigner(long assignerId, long alertDeviceId, String alertDeviceType)
      throws IllegalArgumentException
  {
    // we first check if there is already an assigner with the same device id
    for (SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner : this.alertDeviceAssignerList)
    {
      if (alertDeviceAssigner.getAlertDeviceId() == alertDeviceId)
      {
        throw new IllegalArgumentException("alertDeviceId = " + alertDeviceId + " already added");
      }
    }

    // A new assigner validates its device type, so an invalid type throws after the duplicate
    // check has passed and the list stays unchanged.
    this.alertDeviceAssignerList
        .add(new SystemMonitoringAlertGroupDeviceAssigner(assignerId, alertDeviceId, alertDeviceType));
  }

  /**
   * Retrieve an alert device assigner by <i>assignerId</i>.
   * 
   * @param assignerId
   *          the assigner id.
   * @return the object or <i>null</i> when the id was not found.
   */
  public SystemMonitoringAlertGroupDeviceAssigner getAlertDeviceAssigner(long assignerId)
  {
    // Returns the first match when several assigners share an id.
    for (SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner : this.alertDeviceAssignerList)
    {
      if (alertDeviceAssigner.getAssignerId() == assignerId)
      {
        return alertDeviceAssigner;
      }
    }

    return null;
  }

  /**
   * Removes an alert device assigner by <i>assignerId</i> from this object.
   * 
   * @param assignerId
   *          the assigner id.
   * @return <b>true</b> if <i>assignerId</i> was found and removed and <b>false</b> if <i>assignerId</i> was not found.
   */
  public boolean removeAlertDeviceAssigner(long assignerId)
  {
    for (SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner : this.alertDeviceAssignerList)
    {
      if (alertDeviceAssigner.getAssignerId() == assignerId)
      {
        // The loop returns right after the removal, which avoids a ConcurrentModificationException
        // from continuing the iteration over the changed list.
        this.alertDeviceAssignerList.remove(alertDeviceAssigner);
        return true;
      }
    }

    return false;
  }

  /**
   * Removes an alert device assigner by <i>alertDeviceId</i> from this object.
   * 
   * @param alertDeviceId
   *          the alert device id.
   * @return <b>true</b> if <i>alertDeviceId</i> was found and removed and <b>false</b> if <i>alertDeviceId</i> was not
   *         found.
   */
  public boolean removeAlertDeviceAssignerByAlertDeviceId(long alertDeviceId)
  {
    for (SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner : this.alertDeviceAssignerList)
    {
      if (alertDeviceAssigner.getAlertDeviceId() == alertDeviceId)
      {
        // Only the first assigner with this device id is removed; returning at once keeps the
        // iterator from running over the modified list.
        this.alertDeviceAssignerList.remove(alertDeviceAssigner);
        return true;
      }
    }

    return false;
  }

  /**
   * A comparator implementation to sort an array of SystemMonitoringAlertGroup objects by alertGroupTitle
   * (case-ignored).
   */
  @Override
  public int compareTo(SystemMonitoringAlertGroup otherInstance)
  {
    // Ordering ignores case, so "Alpha" and "alpha" compare as 0 even when they are different
    // groups.
    return this.alertGroupTitle.compareToIgnoreCase(otherInstance.alertGroupTitle);
  }

  /**
   * Converts this object into a JsonObject.
   * 
   * @return the JsonObject.
   */
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    o.add("alertGroupId", this.alertGroupId);
    o.add("alertGroupTitle", this.alertGroupTitle);
    o.add("alertGroupDescription", this.alertGroupDescription);
    o.add("alertGroupEnabled", this.alertGroupEnabled);
    o.add("reportRuleWarnings", this.reportRuleWarnings);
    o.add("reportRuleErrors", this.reportRuleErrors);
    o.add("repeatRuleAlerts", this.repeatRuleAlerts);
    o.add("delayRuleAlertsRepeatCount", this.delayRuleAlertsRepeatCount);
    o.add("onActiveOshiSystemsDisconnectAlertType", this.onActiveOshiSystemsDisconnectAlertType);

    JsonArray alertDeviceAssignerArray = new JsonArray();
    // The assigners are written in list order, and the JSON constructor restores them in the same
    // order.
    for (SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner : this.alertDeviceAssignerList)
    {
      // add the assigner object to the array
      alertDeviceAssignerArray.add(alertDeviceAssigner.toJsonObject());
    }
    o.add("alertDeviceAssignerArray", alertDeviceAssignerArray);

    return o;
  }

  /**
   * Writes this object into a (JSON) plain text file. Existing data in the file will be lost.
   * 
   * @param f
   *          a File object that reflects the file to write.
   * @throws IOException
   *           if any file error occurs.
   */
  public void writeToFile(File f) throws IOException
  {
    // The file is written with UTF-8 and replaces any existing content.
    FileUtils.writeStringToFile(f, this.toJsonObject().toString(), StandardCharsets.UTF_8);
  }
}
