package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public interface CacheApi {
}
