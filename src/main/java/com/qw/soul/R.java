package com.qw.soul;

public final class R {
  private R() {}

  public static final class string {
    public static final int permission_calender = 2131689560;
    public static final int permission_call = 2131689561;
    public static final int permission_camera = 2131689562;
    public static final int permission_contact = 2131689563;
    public static final int permission_jump_failed = 2131689564;
    public static final int permission_location = 2131689565;
    public static final int permission_microphone = 2131689566;
    public static final int permission_phone_status = 2131689567;
    public static final int permission_sensor = 2131689568;
    public static final int permission_sms = 2131689569;
    public static final int permission_storage = 2131689570;
    public static final int permission_undefined = 2131689571;

    private string() {}
  }
}
