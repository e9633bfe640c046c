package com.dranelix.laguiwanfals;

/**
 * What a holder of the audio cache offers; AudioCacheService implements it. Callers use the
 * service's own methods.
 */
public interface CacheApi {
}
