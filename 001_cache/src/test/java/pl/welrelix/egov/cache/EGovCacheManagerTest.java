/*
 * Tests the EGovCacheManager singleton through its public calls. It covers values stored per
 * group, removing one key, clearing one or all groups, reads across several groups at once, and
 * the groups a SQL query maps to. It also checks what getInstance returns while another thread is
 * still building the instance.
 */
package pl.welrelix.egov.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import pl.welrelix.egov.cache.EGovCacheManager.Group;

class EGovCacheManagerTest {

    private final EGovCacheManager cache = EGovCacheManager.getInstance();

    @Test
    void valuesLiveInTheirGroupUntilRemovedOrCleared() {
	cache.setTransportCache("line", "16");
	cache.setCache("stop", "Rondo", Group.TRANSPORT);
	assertEquals("16", cache.getCache("line", Group.TRANSPORT));
	// A key stored in one group is not found through another group's getter.
	assertNull(cache.getPublicCache("line"));

	cache.clearCache("stop", Group.TRANSPORT);
	assertNull(cache.getTransportCache("stop"));
	assertEquals("16", cache.getTransportCache("line"));

	cache.clearGroup(Group.TRANSPORT);
	assertNull(cache.getTransportCache("line"));

	cache.setSeoCache("a", 1);
	cache.clearAllGroups();
	assertNull(cache.getSeoCache("a"));
	// Clearing every group keeps the groups themselves, so getAllGroups still has one entry per
	// Group constant.
	assertEquals(Group.values().length, cache.getAllGroups().length);
    }

    @Test
    void differingValuesAcrossGroupsVetoButMissingOnesDoNot() {
	Group[] both = { Group.NEWS, Group.PICTURES };
	cache.setCache("k", "v", both);
	assertEquals("v", cache.getCache("k", both));

	// NEWS still holds v while PICTURES now holds other, and two differing values make the
	// multi-group read return null.
	cache.setCache("k", "other", Group.PICTURES);
	assertNull(cache.getCache("k", both));

	cache.clearCache("k", Group.PICTURES);
	// With k gone from PICTURES, only NEWS answers, so a missing value in a later group does not
	// veto.
	assertEquals("v", cache.getCache("k", both));
	// only the first group supplies a value
	assertNull(cache.getCache("k", new Group[] { Group.PICTURES, Group.NEWS }));

	// A stored null reads back as null, the same as a missing key.
	cache.setCache("n", null, Group.NEWS);
	assertNull(cache.getCache("n", Group.NEWS));
    }

    @Test
    void groupsTouchedByAQuery() {
	// assertArrayEquals compares by position, so MINUTE must come before TRANSPORT. Upper-case SQL
	// is matched too, and dropping the sysdate condition leaves only TRANSPORT.
	assertArrayEquals(new Group[] { Group.MINUTE, Group.TRANSPORT },
		cache.getGroupFromQuery("SELECT * FROM T_LINIE WHERE l_date_from < SYSDATE"));
	assertArrayEquals(new Group[] { Group.TRANSPORT }, cache.getGroupFromQuery("select * from t_linie"));
	// A query naming no known table gives null, not an empty array.
	assertNull(cache.getGroupFromQuery("select 1 from nothing"));
	assertThrows(IllegalArgumentException.class, () -> cache.getGroupFromQuery(null));
    }

    @Test
    void theInstanceIsHandedOutOnlyOnceItsManagerIsBuilt() throws Exception {
	Field instance = EGovCacheManager.class.getDeclaredField("instance");
	Field manager = EGovCacheManager.class.getDeclaredField("cacheManager");
	instance.setAccessible(true);
	manager.setAccessible(true);
	// The current manager is stopped and both private static fields are cleared, so the next
	// getInstance builds them anew.
	cache.getCacheManager().stop();
	instance.set(null, null);
	manager.set(null, null);

	// The main thread spins until the starter thread has set the static instance field. It then
	// calls getInstance without waiting for the lock, and that instance must already have a
	// working manager.
	Thread starter = new Thread(EGovCacheManager::getInstance);
	starter.start();
	// what getInstance sees without the lock while the other thread is inside init
	while (instance.get(null) == null) Thread.onSpinWait();
	assertNull(EGovCacheManager.getInstance().getTransportCache("line"));
	// Joining keeps the starter thread from outliving the test.
	starter.join();
    }
}
