package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public class FileDeleter {
  public interface Callback { void onDeleted(boolean deleted); }
  public FileDeleter(Callback callback) {}
  public void execute(String path) {}
}
