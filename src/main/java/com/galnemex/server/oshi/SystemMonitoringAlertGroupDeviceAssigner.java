package com.galnemex.server.oshi;

import com.eclipsesource.json.JsonObject;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Container to store a single alert device assigner object.
 */
public class SystemMonitoringAlertGroupDeviceAssigner
{
  public static final String ALERT_DEVICE_TYPE_SMS = "sms";
  public static final String ALERT_DEVICE_TYPE_EMAIL = "email";
  public static final String ALERT_DEVICE_TYPE_MOBILE_COMPANION = "mobileCompanion";
  public static final String ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK = "oshiMonitoringWebhook";

  /**
   * This set is public and modifiable, so any code can change which device types the constructors
   * accept.
   */
  public static final HashSet<String> VALID_ALERT_DEVICE_TYPES_SET = new HashSet<String>(
      Arrays.asList(ALERT_DEVICE_TYPE_SMS, ALERT_DEVICE_TYPE_EMAIL, ALERT_DEVICE_TYPE_MOBILE_COMPANION, ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK));

  private final long assignerId; // the assigner id of this assigner
  private final long alertDeviceId; // the alert device id of this assigner
  private final String alertDeviceType; // must be ALERT_DEVICE_TYPE_SMS, ALERT_DEVICE_TYPE_EMAIL or ALERT_DEVICE_TYPE_MOBILE_COMPANION or ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK

  /**
   * Create an alert device assigner object with the given <i>assignerId</i>.
   * 
   * @param assignerId
   *          the assigner id.
   * @param alertDeviceId
   *          an unique id to identify an alert device.
   * @param alertDeviceType
   *          must be ALERT_DEVICE_TYPE_SMS, ALERT_DEVICE_TYPE_EMAIL, ALERT_DEVICE_TYPE_MOBILE_COMPANION or
   *          ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK.
   * @throws IllegalArgumentException
   *           if <i>alertDeviceType</i> is invalid
   */
  public SystemMonitoringAlertGroupDeviceAssigner(long assignerId, long alertDeviceId, String alertDeviceType)
      throws IllegalArgumentException
  {
    // The type must match exactly, including case, for example "mobileCompanion"; a null type
    // throws instead of being accepted.
    if (!VALID_ALERT_DEVICE_TYPES_SET.contains(alertDeviceType))
    {
      throw new IllegalArgumentException("Invalid alert device type : " + alertDeviceType);
    }

    this.assignerId = assignerId;
    this.alertDeviceId = alertDeviceId;
    this.alertDeviceType = alertDeviceType;
  }

  /**
   * Creates a SystemMonitoringAlertGroupDeviceAssigner object from a JsonObject which were read from a server config
   * file.
   * 
   * @param o
   *          a JsonObject.
   * @throws IllegalArgumentException
   *           if the alert device type is invalid
   */
  public SystemMonitoringAlertGroupDeviceAssigner(JsonObject o) throws IllegalArgumentException
  {
    // Missing ids default to -1 and are not validated, so -1 can appear as an assigner or device
    // id after loading.
    this.assignerId = o.getLong("assignerId", -1);
    this.alertDeviceId = o.getLong("alertDeviceId", -1);
    this.alertDeviceType = o.getString("alertDeviceType", "");

    // An absent type defaults to "", which is not in the set, so a type is in effect required in
    // the file.
    if (!VALID_ALERT_DEVICE_TYPES_SET.contains(this.alertDeviceType))
    {
      throw new IllegalArgumentException("Invalid alert device type : " + this.alertDeviceType);
    }
  }

  /**
   * Returns assignerId.
   * 
   * @return see above.
   */
  public long getAssignerId()
  {
    return this.assignerId;
  }

  /**
   * Returns alertDeviceId.
   * 
   * @return see above.
   */
  public long getAlertDeviceId()
  {
    return this.alertDeviceId;
  }

  /**
   * Returns alertDeviceType ALERT_DEVICE_TYPE_SMS, ALERT_DEVICE_TYPE_EMAIL, ALERT_DEVICE_TYPE_MOBILE_COMPANION or
   * ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK.
   * 
   * @return see above.
   */
  public String getAlertDeviceType()
  {
    return this.alertDeviceType;
  }

  /**
   * Converts this object into a JsonObject.
   * 
   * @return the JsonObject.
   */
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    o.add("assignerId", this.assignerId);
    o.add("alertDeviceId", this.alertDeviceId);
    o.add("alertDeviceType", this.alertDeviceType);
    return o;
  }
}
