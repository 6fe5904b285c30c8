package com.valvania.terminal;

public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int fondo = 2131034161;

    public static int marca = 2131034166;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 2131492864;
  }

  public static final class string {
    private string() { }

    public static int app_name = 2131558428;
  }

  public static final class style {
    private style() { }

    public static int Theme_Terminal = 2131624202;
  }
}
