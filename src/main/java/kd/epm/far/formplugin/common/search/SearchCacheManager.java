/*
 * Holds one lazily built, process-wide cache of DimensionMemberSearch objects keyed by string,
 * shared by all instances through a static field.
 */
package kd.epm.far.formplugin.common.search;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class SearchCacheManager {
	private static volatile Cache<String, DimensionMemberSearch> aSearchLoadingCache;
	
	public Cache<String, DimensionMemberSearch> getDimensionMemberSearch() {
		// Double-checked locking on the volatile field builds the cache once; entries are capped
		// at 1000 and expire 600 seconds after last access.
		if (aSearchLoadingCache == null) {
			synchronized (SearchCacheManager.class) {
				if (aSearchLoadingCache == null) {
					Cache<String, DimensionMemberSearch> searchLoadingCache = CacheBuilder.newBuilder()
							.maximumSize(1000).expireAfterAccess(600, TimeUnit.SECONDS).build();
					aSearchLoadingCache = searchLoadingCache;
				}
			}
		}
		return aSearchLoadingCache;
	}
}
