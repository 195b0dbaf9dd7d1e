/*
 * Shows the cache in use: it stores a value in the TRANSPORT group, reads it back, prints the
 * groups a SQL query maps to, and clears the group so the second read prints null. Last, it stops
 * the underlying cache manager.
 */
package pl.welrelix.egov.cache;

import pl.welrelix.egov.cache.EGovCacheManager.Group;

/** README example: mvn -q -pl 001_cache test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=pl.welrelix.egov.cache.CacheExample */
public class CacheExample {
    public static void main(String[] args) {
	EGovCacheManager cache = EGovCacheManager.getInstance();
	cache.setCache("line:16", "Sobieskiego - Os. Lecha", Group.TRANSPORT);
	System.out.println(cache.getCache("line:16", Group.TRANSPORT));
	System.out.println(java.util.Arrays.toString(cache.getGroupFromQuery("select * from t_linie where ver < sysdate")));
	cache.clearGroup(Group.TRANSPORT);
	System.out.println(cache.getCache("line:16", Group.TRANSPORT));
	cache.getCacheManager().stop();
    }
}
