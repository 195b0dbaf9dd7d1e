package pl.welrelix.egov.cache;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.cache.StorageType;
import org.infinispan.eviction.EvictionStrategy;
import org.infinispan.eviction.EvictionType;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Cache manager based on Infinispan.
 * 
 */
public class EGovCacheManager {

    /**
     * Each constant names one cache, registered under the constant's name, with its own entry
     * lifetime in minutes. The tables are the lowercase names that getGroupFromQuery looks for in
     * SQL text. A table may belong to several groups: instances, comp_news, comp_pictures,
     * comp_attachments and instances_galleries each do.
     */
    public enum Group {

	PUBLIC(60),
	AWSTATS(120, "mim_awstats_pages", "mim_packages_lhs"),
	TRANSPORT(180, "t_rozklady", "t_properties", "t_versions", "t_linie",
		"t_przystanki"), STRUCTURE(180, "folders_menu",
		"rhs_assigned_blocks"), SERVICES(120, "services", "instances",
		"instances_languages", "instances_galleries",
		"comp_languages"), IMIENINY(120, "im_imieniny"), LIVE(1,
		"live_items"), BANERY(120, "bn_banery_beta",
		"bn_package_connection"), GWARA(120, "sg_slowa_gwarowe"), WIDEO(
		360, "comp_attachments", "wideo_assign"), GALLERY(360,
		"gallery_assign", "instances_galleries", "comp_galleries"), FORMS(
		360, "forms_help", "forms_instances",
		"forms_instances_forms", "urzedy_skarbowe",
		"forms_instances_urzedy_skarbowe"), EVENTS(120, "m_dzialy",
		"m_wyd_dzialy", "m_wydarzenia", "vo_m_wydarzenia", "m_bilety"), OBIEKTY(
		120, "m_obiekty_assign", "vo_m_obiekty", "m_obiekty",
		"m_klasy", "ozn_oznaczenia_obiekty", "m_hierarchie"), FOLDERS(
		120, "comp_folders", "kt_kategorie_elementy",
		"kt_kategorie_typy"), LINKS(120, "comp_links"), ATTACHMENTS(120,
		"comp_attachments"), PETYCJE(120, "comp_petycje"), NEWS(120,
		"comp_categories", "comp_news", "vo_comp_news",
		"comp_news_cat"), CALENDAR(120, "comp_calendar"), DOCUMENTS(1,
		"comp_documents"), PICTURES(360, "comp_pictures"), MINUTE(1,
		"dual"), BIP(
		60, // 1 hour for BIP
		"un_kadencje", "ks_sesje", "ks_sesje_audio", "un_ludzie", "um_kontrole",
		"un_samorzady", "geo_dzielnice", "un_organizacje", "un_organizacje_kat",
		"bp_sprawy", "bp_oferty", "ur_uchwaly_rozstrzygniecia", "uc_uchwaly",
		"on_organy_nadzorcze", "un_komisje", "un_komisje_ludzie",
		"un_kluby"), BIP_KARTYINFORMACYJNE(
		60,
		"um_k_informacyjne_wos", "um_k_informacyjne_wgkim", "um_k_inf_wos_zalaczniki",
		"um_k_inf_wgkim_zalaczniki"), BIPCHANGELOG(60,
		"bp_change_log", "bp_change_types"), AGLOMERACJA(60,
		"ag_gminy", "ag_gmina_element"),
		SEANSE(60, "pk_seanse", "pk_filmy", "pk_komentarze"), GIS(60,
		"psnc.poznan_parafie", "psnc.poznan_samorzady_lokalne", "psnc.poznan_wybory_obwody_lokale",
		"psnc.poznan_adresy", "psnc.poznan_osie_ulic", "geo_ulice"), SEO(
		720), CHANGELOG(360), MENU_STRUCTURE(120), MENU_LINKS_MODEL(120), MENU_PAGINAS(
		120
		), MENU_INSTANCES(120, "wortals_instances", "instances", "comp_news", "comp_pictures"), WEATHER(
		15);

	/**
	 * Both constructors overwrite this, so the initial 1 never survives.
	 */
	int lifespan = 1; // in minutes

	String[] dbTables;

	private Group(int _lifespan, String... _dbTables) {
	    lifespan = _lifespan;
	    dbTables = _dbTables;
	}

	// groups without tables keep dbTables null
	private Group(int _lifespan) {
	    lifespan = _lifespan;
	}

	public int getLifeSpan() {
	    return lifespan;
	}

	/**
	 * Returns the enum's own array rather than a copy, so changing an element changes query
	 * matching for every caller. Groups built without tables return null.
	 */
	public String[] getDBTables() {
	    return dbTables;
	}
    }

    private static EmbeddedCacheManager cacheManager = null;

    private static final Logger log = LogManager.getLogger(EGovCacheManager.class);

    private static volatile EGovCacheManager instance = null;

    private EGovCacheManager() {
    }

    /**
     * Returns default cache configuration.
     * 
     * @return Configuration
     */
    private static Configuration getDefaultConfiguration() {
	// 1000 * 10 * 60 = 600000 ms. This is the cache-wide default, but setCache gives every entry
	// its group's lifetime, so that value wins for entries stored through this class.
	long MAX_TIME = 1000 * 10 * 60; // 10 minutes
	long MAX_SIZE = 15000;
	// Eviction counts entries, not bytes. Each group gets its own cache, so the 15000 limit
	// applies per group, not in total.
	Configuration configuration = new ConfigurationBuilder().memory()
		.storageType(StorageType.OBJECT)
		.evictionStrategy(EvictionStrategy.REMOVE)
		.evictionType(EvictionType.COUNT)
		.size(MAX_SIZE)
		.expiration().lifespan(MAX_TIME)
		.maxIdle(MAX_TIME)
		.build();

	return configuration;
    }

    /**
     * Initialization of the default cache manager.
     */
    public static final synchronized void init() {
	// Synchronized and idempotent: a second call keeps the existing manager and its caches.
	if (cacheManager == null) {
	    cacheManager = new DefaultCacheManager();

	    for (Group group : Group.values()) {
		// The cache name is the enum constant's name. Every lookup below uses
		// group.toString(), so the two must stay the same.
		cacheManager.defineConfiguration(group.toString(), getDefaultConfiguration());
	    }
	}
	// Set only once the manager is built, since getInstance reads instance without the lock.
	if (instance == null) instance = new EGovCacheManager();
    }

    /**
     * Returns single instance of EGovCacheManager class.
     * 
     * @return EGovCacheManager
     */
    public static EGovCacheManager getInstance() {
	// Every instance method reaches cacheManager, which is set only by init. Getting the object
	// through here ensures init has run.
	if (instance == null) init();

	return instance;
    }

    /**
     * Returns object value from the cache.
     * 
     * @param key
     *            name of an element
     * @param group
     *            the group of a cache
     * @return cached value
     */
    public Object getCache(Object key, Group group) {
	return getCache(key, new Group[] { group });
    }

    /**
     * Removes object from cache
     * 
     * @param key
     *            name of an element
     * @param group
     *            the group of a cache
     */
    public void clearCache(Object key, Group group) {
	cacheManager.getCache(group.toString()).remove(key);
    }

    /**
     * Returns object value from the cache. Checks if one value is presented in
     * all the groups.
     * 
     * @param key
     *            name of an element
     * @param groups
     *            array of groups of a cache
     * @return cached value
     */
    public Object getCache(Object key, Group[] groups) {
	// The result is always the first group's value. The other groups can only veto it; they never
	// supply a value when the first one misses. An empty groups array throws
	// ArrayIndexOutOfBoundsException.
	Object value = cacheManager.getCache(groups[0].toString()).get(key);

	int length = groups.length;
	for (int i = 1; i < length; i++) {
	    Object tmpValue = cacheManager.getCache(groups[i].toString()).get(key);

	    // A missing entry in another group is not a conflict. Only two non-null values that are
	    // not equal cause null to be returned.
	    if (value != null && tmpValue != null && !tmpValue.equals(value)) {
		log.error("[cache][not synchronized][get][" + groups[0] + "][" + groups[i] + "][" + key + "]");
		return null;
	    }
	}

	if (null != value) log.debug("[cache][get][" + groups[0] + "][" + key + "]");

	return value;
    }

    /**
     * Adds object to the cache.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     * @param group
     *            the group of a cache
     */
    public void setCache(Object key, Object value, Group group) {
	setCache(key, value, new Group[] { group });
    }

    /**
     * Adds object to the cache.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     * @param group
     *            the group of a cache
     */
    public void setCache(Object key, Object value, Group[] group) {
	// A null array does nothing. A null value is logged as set but never stored.
	if (group != null) {

	    int length = group.length;
	    for (int i = 0; i < length; i++) {
		log.debug("[cache][set][" + group[i] + "][" + key + "]");
		// Lifespan and max idle are both the group's minutes, so an entry lives at most that long
		// whether or not it is read. For example, SEO keeps entries for 720 minutes (12 hours),
		// while LIVE, DOCUMENTS and MINUTE keep them for 1 minute.
		if (value != null) cacheManager.getCache(group[i].toString()).put(key, value, group[i].getLifeSpan(),
			TimeUnit.MINUTES, group[i].getLifeSpan(), TimeUnit.MINUTES);
	    }
	}
    }

    /**
     * Clears all caches.
     * 
     */
    public void clearAllGroups() {
	for (Group group : Group.values()) {
	    clearGroup(group);
	}
    }

    /**
     * Clears specified cache.
     * 
     */
    public void clearGroup(Group group) {
	// Removes every entry of this group only. Groups sharing a table name are not cleared with it.
	cacheManager.getCache(group.toString()).clear();
	log.debug("[cache][clear] " + group);
    }

    /**
     * Returns array of all groups
     * 
     * @return group of caches
     */
    public Group[] getAllGroups() {
	return Group.values();
    }

    /**
     * Returns object from cache PUBLIC group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getPublicCache(Object key) {
	return getCache(key, new Group[] { Group.PUBLIC });
    }

    /**
     * Adds object to cache PUBLIC group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setPublicCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.PUBLIC });
    }

    /**
     * Returns object from cache TRANSPORT group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getTransportCache(Object key) {
	return getCache(key, new Group[] { Group.TRANSPORT });
    }

    /**
     * Adds object to cache TRANSPORT group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setTransportCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.TRANSPORT });
    }

    /**
     * Returns object from cache STRUCTURE group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getMenuCache(Object key) {
	return getCache(key, new Group[] { Group.STRUCTURE });
    }

    /**
     * Adds object to the cache STRUCTURE group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setMenuCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.STRUCTURE });
    }

    /**
     * Returns object from cache SERVICES group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getServicesCache(Object key) {
	return getCache(key, new Group[] { Group.SERVICES });
    }

    /**
     * Adds object to the cache SERVICES group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setServicesCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.SERVICES });
    }

    /**
     * Returns object from cache EVENTS group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getEventsCache(Object key) {
	return getCache(key, new Group[] { Group.EVENTS });
    }

    /**
     * Adds object to the cache EVENTS group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setEventsCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.EVENTS });
    }

    /**
     * Returns object from cache SEO group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getSeoCache(Object key) {
	return getCache(key, new Group[] { Group.SEO });
    }

    /**
     * Adds object to the cache SEO group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setSeoCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.SEO });
    }

    /**
     * Returns object from cache CHANGELOG group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getChangelogCache(Object key) {
	return getCache(key, new Group[] { Group.CHANGELOG });
    }

    /**
     * Adds object to the cache CHANGELOG group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setChangelogCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.CHANGELOG });
    }

    /**
     * Removes object from the cache CHANGELOG group.
     * 
     * @param key
     *            name of an element
     */
    public void clearChangelogCacheByKey(Object key) {
	clearCache(key, Group.CHANGELOG);
    }

    /**
     * Returns object from cache WEATHER group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getWeatherCache(Object key) {
	return getCache(key, new Group[] { Group.WEATHER });
    }

    /**
     * Adds object to the cache WEATHER group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setWeatherCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.WEATHER });
    }

    /**
     * Returns object from cache MINUTE group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getMinuteCache(Object key) {
	return getCache(key, new Group[] { Group.MINUTE });
    }

    /**
     * Adds object to the cache MINUTE group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setMinuteCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.MINUTE });
    }

    /**
     * Returns object from cache MENU_STRUCTURE group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getMenuStructureCache(Object key) {
	return getCache(key, new Group[] { Group.MENU_STRUCTURE });
    }

    /**
     * Adds object to the cache MENU_STRUCTURE group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setMenuStructureCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.MENU_STRUCTURE });
    }

    /**
     * Returns object from cache MENU_PAGINAS group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getMenuPaginasCache(Object key) {
	return getCache(key, new Group[] { Group.MENU_PAGINAS });
    }

    /**
     * Adds object to the cache MENU_PAGINAS group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setMenuPaginasCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.MENU_PAGINAS });
    }

    /**
     * Returns object from cache MENU_INSTANCES group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getMenuInstancesCache(Object key) {
	return getCache(key, new Group[] { Group.MENU_INSTANCES });
    }

    /**
     * Adds object to the cache MENU_INSTANCES group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setMenuInstancesCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.MENU_INSTANCES });
    }

    /**
     * Returns object from cache MENU_LINKS_MODEL group.
     * 
     * @param key
     *            name of an element
     * @return cached value
     */
    public Object getMenuLinksModelCache(Object key) {
	return getCache(key, new Group[] { Group.MENU_LINKS_MODEL });
    }

    /**
     * Adds object to the cache MENU_LINKS_MODEL group.
     * 
     * @param key
     *            name of an element
     * @param value
     *            object to be stored in cache
     */
    public void setMenuLinksModelCache(Object key, Object value) {
	setCache(key, value, new Group[] { Group.MENU_LINKS_MODEL });
    }

    /**
     * Returns Group for the query.
     * 
     * @param query
     *            DB Query
     * @return Group for the query
     * @throws IllegalArgumentException
     *             if query is null
     */
    public Group[] getGroupFromQuery(String query) throws IllegalArgumentException {

	if (query == null) { throw new IllegalArgumentException("query arg cannot be null"); }
	ArrayList<Group> resultList = new ArrayList<>();

	// Table names are stored in lowercase, so the query is lowercased before matching.
	String tmpQuery = query.toLowerCase();

	for (Group group : Group.values()) {

	    String[] tables = group.getDBTables();

	    if (tables != null) {
		for (String table : tables) {
		    // This is a plain substring test, not a table-name parse. For example, "instances"
		    // also matches a query on instances_languages, and "dual" matches any query containing
		    // those letters. There is no break, so a group is added once per table of it found. A
		    // query on t_linie and t_przystanki gives TRANSPORT twice.
		    if (tmpQuery.contains(table)) {
			// sysdate related queries also go to the MINUTE group
			if (resultList.isEmpty() && tmpQuery.contains("sysdate")) {
			    // MINUTE is added only before the first match. It leads the list only when the
			    // query mentions sysdate. If the query also contains "dual", MINUTE is added a
			    // second time when its own table matches.
			    resultList.add(Group.MINUTE);
			}
			resultList.add(group);
		    }
		}
	    }
	}
	// Order follows enum declaration order, except for a leading MINUTE. Groups without tables,
	// such as PUBLIC, SEO, CHANGELOG, the MENU_* groups except MENU_INSTANCES, and WEATHER, are
	// never returned here.
	if (!resultList.isEmpty()) { return resultList.toArray(new Group[0]); }
	// No match gives null, not an empty array. Callers passing the result to setCache store
	// nothing; passing it to getCache throws.
	return null;
    }

    public EmbeddedCacheManager getCacheManager() {
	return cacheManager;
    }
}
