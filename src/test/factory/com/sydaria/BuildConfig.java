package com.sydaria;

/** 测试用的出厂代码标记：只编进 target/factory-classes，不上测试类路径。 */
public final class BuildConfig {
  public static final int VERSION_CODE = 100;
}
