package fr.belnevo.safebooking;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int launch_background = 2131099654;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131492864;

    public static int NormalTheme = 2131492865;
  }
}
