package com.elvevo.core.gen;

public class R {

  public static final String version = "1_6_65";
}
