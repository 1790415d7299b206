/*
 * Builds the concrete Room database behind the app's local cache. createOpenHelper hands the
 * framework a RoomOpenHelper delegate that creates, drops and checks eleven tables: faq, banner,
 * news, map, map_feature, map_group, map_tag, map_tag_ref, region, sync and card_profile. onOpen
 * stores the opened connection and starts the invalidation tracker, whose table list must name the
 * same eleven tables. Six accessors each build their DAO lazily, and every DAO receives this
 * database instance. Each table is described in several places: the create SQL, the drop and
 * delete statements, the validation TableInfo and the tracker list, so a schema change must be
 * mirrored in all of them.
 */
package ru.cyvezo.transport.cache;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.cyvezo.transport.cache.banner.BannerDao;
import ru.cyvezo.transport.cache.banner.BannerDao_Impl;
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao;
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao_Impl;
import ru.cyvezo.transport.cache.faq.FaqDao;
import ru.cyvezo.transport.cache.faq.FaqDao_Impl;
import ru.cyvezo.transport.cache.map.MapDao;
import ru.cyvezo.transport.cache.map.MapDao_Impl;
import ru.cyvezo.transport.cache.news.NewsDao;
import ru.cyvezo.transport.cache.news.NewsDao_Impl;
import ru.cyvezo.transport.cache.sync.SyncDao;
import ru.cyvezo.transport.cache.sync.SyncDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field starts null and its accessor fills it at most once. Volatile lets the
  // accessor's first, unlocked read see an instance that another thread published inside the
  // synchronized block. The five fields below follow the same rule.
  private volatile FaqDao _faqDao;

  private volatile BannerDao _bannerDao;

  private volatile NewsDao _newsDao;

  private volatile MapDao _mapDao;

  private volatile SyncDao _syncDao;

  private volatile CardProfileDao _cardProfileDao;

  // Called by the base database when the builder configures it. It wraps the table delegate in a
  // RoomOpenHelper callback and asks the configured factory for the helper. Nothing is opened
  // here; the delegate methods run later, when a connection is first requested.
  @Override
  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 3 given to the delegate is the schema version that RoomOpenHelper compares with the
    // file's stored version. From that it chooses between creating the tables, running migrations
    // and only validating. The first hash string passed after the delegate must equal the one
    // written into room_master_table by createAllTables. The second is accepted as a legacy
    // identity.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Every table keeps the server-facing id as a plain, non-unique column and uses its own
        // autoincrement column as the primary key (here fid). Several rows may therefore share one
        // id, and the non-unique (id, language) index serves lookups by that pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS `faq` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `answer` TEXT NOT NULL, `language` TEXT NOT NULL, `updated` INTEGER NOT NULL, `map` INTEGER NOT NULL, `region` INTEGER NOT NULL, `weight` INTEGER NOT NULL, `fid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_faq_id_language` ON `faq` (`id`, `language`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `banner` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `picture` TEXT NOT NULL, `url` TEXT NOT NULL, `language` TEXT NOT NULL, `updated` INTEGER NOT NULL, `map` INTEGER NOT NULL, `region` INTEGER NOT NULL, `weight` INTEGER NOT NULL, `bid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_banner_id_language` ON `banner` (`id`, `language`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `news` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `created` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `language` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `read` INTEGER NOT NULL, `map` INTEGER NOT NULL, `region` INTEGER NOT NULL, `category` TEXT NOT NULL, `nid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_news_id_language` ON `news` (`id`, `language`)");
        // The map table is the only one with two indexes, and both must reappear in the validation
        // set below.
        db.execSQL("CREATE TABLE IF NOT EXISTS `map` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `language` TEXT NOT NULL, `updated` INTEGER NOT NULL, `region` INTEGER NOT NULL, `weight` INTEGER NOT NULL, `mid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_id_language` ON `map` (`id`, `language`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_id_region` ON `map` (`id`, `region`)");
        // map_feature also names its key fid, but it is a separate column from faq.fid. Its gid
        // and groupId are ordinary columns, and no foreign key ties them to map_group.
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_feature` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `filter` INTEGER NOT NULL, `display` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `gid` INTEGER NOT NULL, `fid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_feature_id_groupId` ON `map_feature` (`id`, `groupId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_group` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `mid` INTEGER NOT NULL, `gid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_group_id_mid` ON `map_group` (`id`, `mid`)");
        // map_tag has no id column. Its only index is on mid, and its coordinates are the sole
        // REAL columns in the schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_tag` (`name` TEXT NOT NULL, `address` TEXT NOT NULL, `description` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `status` INTEGER NOT NULL, `mid` INTEGER NOT NULL, `tid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_tag_mid` ON `map_tag` (`mid`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_tag_ref` (`tid` INTEGER NOT NULL, `fid` INTEGER NOT NULL, `rid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_tag_ref_tid_fid` ON `map_tag_ref` (`tid`, `fid`)");
        // region is indexed on (id, name) rather than on language as most other tables are.
        db.execSQL("CREATE TABLE IF NOT EXISTS `region` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `batch` INTEGER NOT NULL, `language` TEXT NOT NULL, `weight` INTEGER NOT NULL, `rid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_region_id_name` ON `region` (`id`, `name`)");
        // sync gets no index at all, which matches the empty index set used for it during
        // validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync` (`number` TEXT NOT NULL, `sector` INTEGER NOT NULL, `time` INTEGER NOT NULL, `region` INTEGER NOT NULL, `sid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `card_profile` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `period` INTEGER NOT NULL, `issuePrice` INTEGER NOT NULL, `extendPrice` INTEGER NOT NULL, `color` INTEGER NOT NULL, `language` TEXT NOT NULL, `region` INTEGER NOT NULL, `pid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_card_profile_id_language` ON `card_profile` (`id`, `language`)");
        // Room reads this identity row on open to detect a schema that differs from this code
        // while the version number is unchanged. INSERT OR REPLACE lets a recreation after
        // dropAllTables overwrite the old row instead of failing on the existing key.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e31d47c9298cdc44b39238a2d3929f84')");
      }

      // Used for destructive migration, where RoomOpenHelper calls it and then createAllTables. It
      // drops all eleven tables but leaves room_master_table in place, relying on createAllTables
      // to rewrite its hash. Registered callbacks hear about it only after every drop has run.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `faq`");
        db.execSQL("DROP TABLE IF EXISTS `banner`");
        db.execSQL("DROP TABLE IF EXISTS `news`");
        db.execSQL("DROP TABLE IF EXISTS `map`");
        db.execSQL("DROP TABLE IF EXISTS `map_feature`");
        db.execSQL("DROP TABLE IF EXISTS `map_group`");
        db.execSQL("DROP TABLE IF EXISTS `map_tag`");
        db.execSQL("DROP TABLE IF EXISTS `map_tag_ref`");
        db.execSQL("DROP TABLE IF EXISTS `region`");
        db.execSQL("DROP TABLE IF EXISTS `sync`");
        db.execSQL("DROP TABLE IF EXISTS `card_profile`");
        // mCallbacks is null when the builder registered no callbacks, so each notifying loop
        // checks for it first and then walks the list by index.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs only for a newly created file, after createAllTables. Its sole job is to forward the
      // event to registered callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs on every open once creation or migration and validation are done.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase must be assigned before internalInitInvalidationTracker so that the tracker
        // sets itself up on this same connection. User callbacks run last, after the tracker is
        // ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Removes Room's FTS content-sync triggers before any migration runs.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty: nothing is recreated after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the real schema against the expected one, table by table in creation order, and
      // returns at the first mismatch. Each check builds the expected TableInfo from column,
      // foreign-key and index sets, reads the actual one with TableInfo.read and compares them
      // with equals. A failure carries the table name, the entity class and both descriptions.
      // RoomOpenHelper turns a false result into an exception, so a schema that disagrees with
      // this code stops the open.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map's initial capacity equals the table's column count: 9 for faq, 11 for banner, 12
        // for news, and so on below.
        final HashMap<String, TableInfo.Column> _columnsFaq = new HashMap<String, TableInfo.Column>(9);
        // Column arguments are the name, the type affinity, not-null, the primary-key position and
        // the default value. The position is 0 for an ordinary column, and no column declares a
        // default.
        _columnsFaq.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsFaq.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsFaq.put("answer", new TableInfo.Column("answer", "TEXT", true, 0, null, 1));
        _columnsFaq.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
        _columnsFaq.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, 1));
        _columnsFaq.put("map", new TableInfo.Column("map", "INTEGER", true, 0, null, 1));
        _columnsFaq.put("region", new TableInfo.Column("region", "INTEGER", true, 0, null, 1));
        _columnsFaq.put("weight", new TableInfo.Column("weight", "INTEGER", true, 0, null, 1));
        // Primary-key position 1 marks fid as the single key column, matching its INTEGER PRIMARY
        // KEY AUTOINCREMENT declaration.
        _columnsFaq.put("fid", new TableInfo.Column("fid", "INTEGER", true, 1, null, 1));
        // No table declares a FOREIGN KEY in its create SQL, so every foreign-key set is empty. A
        // constraint added to the SQL without being added here would fail validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFaq = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFaq = new HashSet<TableInfo.Index>(1);
        // An Index takes its name, a unique flag, its columns and their sort orders. unique is
        // false and both orders are ASC because the CREATE INDEX statement names no order.
        _indicesFaq.add(new TableInfo.Index("index_faq_id_language", false, Arrays.asList("id", "language"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoFaq = new TableInfo("faq", _columnsFaq, _foreignKeysFaq, _indicesFaq);
        // TableInfo.read reads the table's current columns, foreign keys and indexes from the
        // opened file. A missing table yields an empty description that cannot equal the expected
        // one.
        final TableInfo _existingFaq = TableInfo.read(db, "faq");
        if (!_infoFaq.equals(_existingFaq)) {
          // The message reads, for example, faq(ru.cyvezo.transport.cache.faq.FaqItemDB). followed
          // by an Expected block and a Found block, each holding one TableInfo's text.
          return new RoomOpenHelper.ValidationResult(false, "faq(ru.cyvezo.transport.cache.faq.FaqItemDB).\n"
                  + " Expected:\n" + _infoFaq + "\n"
                  + " Found:\n" + _existingFaq);
        }
        // banner has eleven columns, bid is the key, and it has one (id, language) index,
        // mirroring its create SQL.
        final HashMap<String, TableInfo.Column> _columnsBanner = new HashMap<String, TableInfo.Column>(11);
        _columnsBanner.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsBanner.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsBanner.put("subtitle", new TableInfo.Column("subtitle", "TEXT", true, 0, null, 1));
        _columnsBanner.put("picture", new TableInfo.Column("picture", "TEXT", true, 0, null, 1));
        _columnsBanner.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        _columnsBanner.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
        _columnsBanner.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, 1));
        _columnsBanner.put("map", new TableInfo.Column("map", "INTEGER", true, 0, null, 1));
        _columnsBanner.put("region", new TableInfo.Column("region", "INTEGER", true, 0, null, 1));
        _columnsBanner.put("weight", new TableInfo.Column("weight", "INTEGER", true, 0, null, 1));
        _columnsBanner.put("bid", new TableInfo.Column("bid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBanner = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBanner = new HashSet<TableInfo.Index>(1);
        _indicesBanner.add(new TableInfo.Index("index_banner_id_language", false, Arrays.asList("id", "language"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoBanner = new TableInfo("banner", _columnsBanner, _foreignKeysBanner, _indicesBanner);
        final TableInfo _existingBanner = TableInfo.read(db, "banner");
        if (!_infoBanner.equals(_existingBanner)) {
          return new RoomOpenHelper.ValidationResult(false, "banner(ru.cyvezo.transport.cache.banner.BannerItemDB).\n"
                  + " Expected:\n" + _infoBanner + "\n"
                  + " Found:\n" + _existingBanner);
        }
        // news has twelve columns including pinned, read and category, with nid as the key.
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(12);
        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsNews.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsNews.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        _columnsNews.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, 1));
        _columnsNews.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, 1));
        _columnsNews.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
        _columnsNews.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, 1));
        _columnsNews.put("read", new TableInfo.Column("read", "INTEGER", true, 0, null, 1));
        _columnsNews.put("map", new TableInfo.Column("map", "INTEGER", true, 0, null, 1));
        _columnsNews.put("region", new TableInfo.Column("region", "INTEGER", true, 0, null, 1));
        _columnsNews.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, 1));
        _columnsNews.put("nid", new TableInfo.Column("nid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(1);
        _indicesNews.add(new TableInfo.Index("index_news_id_language", false, Arrays.asList("id", "language"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoNews = new TableInfo("news", _columnsNews, _foreignKeysNews, _indicesNews);
        final TableInfo _existingNews = TableInfo.read(db, "news");
        if (!_infoNews.equals(_existingNews)) {
          return new RoomOpenHelper.ValidationResult(false, "news(ru.cyvezo.transport.cache.news.NewsItemDB).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        // map has seven columns with mid as the key.
        final HashMap<String, TableInfo.Column> _columnsMap = new HashMap<String, TableInfo.Column>(7);
        _columnsMap.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsMap.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsMap.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
        _columnsMap.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, 1));
        _columnsMap.put("region", new TableInfo.Column("region", "INTEGER", true, 0, null, 1));
        _columnsMap.put("weight", new TableInfo.Column("weight", "INTEGER", true, 0, null, 1));
        _columnsMap.put("mid", new TableInfo.Column("mid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMap = new HashSet<TableInfo.ForeignKey>(0);
        // Capacity 2 because map is the only table with two indexes. Both must exist in the file
        // for validation to pass.
        final HashSet<TableInfo.Index> _indicesMap = new HashSet<TableInfo.Index>(2);
        _indicesMap.add(new TableInfo.Index("index_map_id_language", false, Arrays.asList("id", "language"), Arrays.asList("ASC", "ASC")));
        _indicesMap.add(new TableInfo.Index("index_map_id_region", false, Arrays.asList("id", "region"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMap = new TableInfo("map", _columnsMap, _foreignKeysMap, _indicesMap);
        final TableInfo _existingMap = TableInfo.read(db, "map");
        if (!_infoMap.equals(_existingMap)) {
          return new RoomOpenHelper.ValidationResult(false, "map(ru.cyvezo.transport.cache.map.MapItemDB).\n"
                  + " Expected:\n" + _infoMap + "\n"
                  + " Found:\n" + _existingMap);
        }
        // map_feature: fid is the key here, while gid is an ordinary column with primary-key
        // position 0.
        final HashMap<String, TableInfo.Column> _columnsMapFeature = new HashMap<String, TableInfo.Column>(7);
        _columnsMapFeature.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsMapFeature.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsMapFeature.put("filter", new TableInfo.Column("filter", "INTEGER", true, 0, null, 1));
        _columnsMapFeature.put("display", new TableInfo.Column("display", "INTEGER", true, 0, null, 1));
        _columnsMapFeature.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0, null, 1));
        _columnsMapFeature.put("gid", new TableInfo.Column("gid", "INTEGER", true, 0, null, 1));
        _columnsMapFeature.put("fid", new TableInfo.Column("fid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapFeature = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMapFeature = new HashSet<TableInfo.Index>(1);
        _indicesMapFeature.add(new TableInfo.Index("index_map_feature_id_groupId", false, Arrays.asList("id", "groupId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMapFeature = new TableInfo("map_feature", _columnsMapFeature, _foreignKeysMapFeature, _indicesMapFeature);
        final TableInfo _existingMapFeature = TableInfo.read(db, "map_feature");
        if (!_infoMapFeature.equals(_existingMapFeature)) {
          return new RoomOpenHelper.ValidationResult(false, "map_feature(ru.cyvezo.transport.cache.map.MapFeatureItemDB).\n"
                  + " Expected:\n" + _infoMapFeature + "\n"
                  + " Found:\n" + _existingMapFeature);
        }
        // In map_group, gid is the key, whereas in map_feature the same name is a plain column.
        final HashMap<String, TableInfo.Column> _columnsMapGroup = new HashMap<String, TableInfo.Column>(4);
        _columnsMapGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsMapGroup.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsMapGroup.put("mid", new TableInfo.Column("mid", "INTEGER", true, 0, null, 1));
        _columnsMapGroup.put("gid", new TableInfo.Column("gid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMapGroup = new HashSet<TableInfo.Index>(1);
        _indicesMapGroup.add(new TableInfo.Index("index_map_group_id_mid", false, Arrays.asList("id", "mid"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMapGroup = new TableInfo("map_group", _columnsMapGroup, _foreignKeysMapGroup, _indicesMapGroup);
        final TableInfo _existingMapGroup = TableInfo.read(db, "map_group");
        if (!_infoMapGroup.equals(_existingMapGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "map_group(ru.cyvezo.transport.cache.map.MapGroupItemDB).\n"
                  + " Expected:\n" + _infoMapGroup + "\n"
                  + " Found:\n" + _existingMapGroup);
        }
        // map_tag has eight columns and tid as its key. lat and lng are checked with REAL
        // affinity.
        final HashMap<String, TableInfo.Column> _columnsMapTag = new HashMap<String, TableInfo.Column>(8);
        _columnsMapTag.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsMapTag.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsMapTag.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        _columnsMapTag.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
        _columnsMapTag.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, 1));
        _columnsMapTag.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsMapTag.put("mid", new TableInfo.Column("mid", "INTEGER", true, 0, null, 1));
        _columnsMapTag.put("tid", new TableInfo.Column("tid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapTag = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMapTag = new HashSet<TableInfo.Index>(1);
        // A single-column index uses one-element column and order lists.
        _indicesMapTag.add(new TableInfo.Index("index_map_tag_mid", false, Arrays.asList("mid"), Arrays.asList("ASC")));
        final TableInfo _infoMapTag = new TableInfo("map_tag", _columnsMapTag, _foreignKeysMapTag, _indicesMapTag);
        final TableInfo _existingMapTag = TableInfo.read(db, "map_tag");
        if (!_infoMapTag.equals(_existingMapTag)) {
          return new RoomOpenHelper.ValidationResult(false, "map_tag(ru.cyvezo.transport.cache.map.MapTagItemDB).\n"
                  + " Expected:\n" + _infoMapTag + "\n"
                  + " Found:\n" + _existingMapTag);
        }
        // map_tag_ref has just tid, fid and the key rid, with one index on (tid, fid).
        final HashMap<String, TableInfo.Column> _columnsMapTagRef = new HashMap<String, TableInfo.Column>(3);
        _columnsMapTagRef.put("tid", new TableInfo.Column("tid", "INTEGER", true, 0, null, 1));
        _columnsMapTagRef.put("fid", new TableInfo.Column("fid", "INTEGER", true, 0, null, 1));
        _columnsMapTagRef.put("rid", new TableInfo.Column("rid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapTagRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMapTagRef = new HashSet<TableInfo.Index>(1);
        _indicesMapTagRef.add(new TableInfo.Index("index_map_tag_ref_tid_fid", false, Arrays.asList("tid", "fid"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMapTagRef = new TableInfo("map_tag_ref", _columnsMapTagRef, _foreignKeysMapTagRef, _indicesMapTagRef);
        final TableInfo _existingMapTagRef = TableInfo.read(db, "map_tag_ref");
        if (!_infoMapTagRef.equals(_existingMapTagRef)) {
          return new RoomOpenHelper.ValidationResult(false, "map_tag_ref(ru.cyvezo.transport.cache.map.MapTagRefItemDB).\n"
                  + " Expected:\n" + _infoMapTagRef + "\n"
                  + " Found:\n" + _existingMapTagRef);
        }
        // In region, rid is the key and batch is an INTEGER column. Its index pairs id with name.
        final HashMap<String, TableInfo.Column> _columnsRegion = new HashMap<String, TableInfo.Column>(6);
        _columnsRegion.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsRegion.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsRegion.put("batch", new TableInfo.Column("batch", "INTEGER", true, 0, null, 1));
        _columnsRegion.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
        _columnsRegion.put("weight", new TableInfo.Column("weight", "INTEGER", true, 0, null, 1));
        _columnsRegion.put("rid", new TableInfo.Column("rid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRegion = new HashSet<TableInfo.Index>(1);
        _indicesRegion.add(new TableInfo.Index("index_region_id_name", false, Arrays.asList("id", "name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoRegion = new TableInfo("region", _columnsRegion, _foreignKeysRegion, _indicesRegion);
        final TableInfo _existingRegion = TableInfo.read(db, "region");
        if (!_infoRegion.equals(_existingRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "region(ru.cyvezo.transport.cache.map.RegionItemDB).\n"
                  + " Expected:\n" + _infoRegion + "\n"
                  + " Found:\n" + _existingRegion);
        }
        // sync has no id column; sid is the key.
        final HashMap<String, TableInfo.Column> _columnsSync = new HashMap<String, TableInfo.Column>(5);
        _columnsSync.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
        _columnsSync.put("sector", new TableInfo.Column("sector", "INTEGER", true, 0, null, 1));
        _columnsSync.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        _columnsSync.put("region", new TableInfo.Column("region", "INTEGER", true, 0, null, 1));
        _columnsSync.put("sid", new TableInfo.Column("sid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSync = new HashSet<TableInfo.ForeignKey>(0);
        // Capacity 0 and no entries: an index created on sync without being listed here would fail
        // validation.
        final HashSet<TableInfo.Index> _indicesSync = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSync = new TableInfo("sync", _columnsSync, _foreignKeysSync, _indicesSync);
        final TableInfo _existingSync = TableInfo.read(db, "sync");
        if (!_infoSync.equals(_existingSync)) {
          return new RoomOpenHelper.ValidationResult(false, "sync(ru.cyvezo.transport.cache.sync.SyncItemDB).\n"
                  + " Expected:\n" + _infoSync + "\n"
                  + " Found:\n" + _existingSync);
        }
        // card_profile stores period and both prices as INTEGER columns, with pid as the key.
        final HashMap<String, TableInfo.Column> _columnsCardProfile = new HashMap<String, TableInfo.Column>(9);
        _columnsCardProfile.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsCardProfile.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsCardProfile.put("period", new TableInfo.Column("period", "INTEGER", true, 0, null, 1));
        _columnsCardProfile.put("issuePrice", new TableInfo.Column("issuePrice", "INTEGER", true, 0, null, 1));
        _columnsCardProfile.put("extendPrice", new TableInfo.Column("extendPrice", "INTEGER", true, 0, null, 1));
        _columnsCardProfile.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, 1));
        _columnsCardProfile.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
        _columnsCardProfile.put("region", new TableInfo.Column("region", "INTEGER", true, 0, null, 1));
        _columnsCardProfile.put("pid", new TableInfo.Column("pid", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCardProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCardProfile = new HashSet<TableInfo.Index>(1);
        _indicesCardProfile.add(new TableInfo.Index("index_card_profile_id_language", false, Arrays.asList("id", "language"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCardProfile = new TableInfo("card_profile", _columnsCardProfile, _foreignKeysCardProfile, _indicesCardProfile);
        final TableInfo _existingCardProfile = TableInfo.read(db, "card_profile");
        if (!_infoCardProfile.equals(_existingCardProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "card_profile(ru.cyvezo.transport.cache.cardprofile.CardProfileItemDB).\n"
                  + " Expected:\n" + _infoCardProfile + "\n"
                  + " Found:\n" + _existingCardProfile);
        }
        // Reached only after all eleven tables have matched. The null message is used only on
        // success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e31d47c9298cdc44b39238a2d3929f84", "5e4989158cb4e968d89286729083f780");
    // The helper's file name comes from the builder. A null name gives an in-memory database under
    // SupportSQLiteOpenHelper's conventions.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the builder decides which SQLite helper
    // implementation backs this database.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose writes notify observers. Both maps are empty because the schema has no
  // FTS shadow tables and no views. The names must match the created tables exactly, since
  // observing a name missing from this list is rejected.
  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "faq","banner","news","map","map_feature","map_group","map_tag","map_tag_ref","region","sync","card_profile");
  }

  // Empties every table in one transaction, then compacts the file.
  @Override
  public void clearAllTables() {
    // Fails when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If any DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls
      // everything back, so no table is left half cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `faq`");
      _db.execSQL("DELETE FROM `banner`");
      _db.execSQL("DELETE FROM `news`");
      _db.execSQL("DELETE FROM `map`");
      _db.execSQL("DELETE FROM `map_feature`");
      _db.execSQL("DELETE FROM `map_group`");
      _db.execSQL("DELETE FROM `map_tag`");
      _db.execSQL("DELETE FROM `map_tag_ref`");
      _db.execSQL("DELETE FROM `region`");
      _db.execSQL("DELETE FROM `sync`");
      _db.execSQL("DELETE FROM `card_profile`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The FULL checkpoint copies the write-ahead log into the main file before VACUUM. Its
      // cursor is closed at once because only the side effect matters. Being in finally, both
      // steps also run after a failed delete.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it only runs when no outer transaction is
      // still open after endTransaction has released this one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports. Room checks at
  // build time that these converters were supplied.
  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FaqDao.class, FaqDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BannerDao.class, BannerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NewsDao.class, NewsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MapDao.class, MapDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncDao.class, SyncDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CardProfileDao.class, CardProfileDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set because no auto-migration specs are used.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty, fixed-size list, so Room runs no auto-migrations; any migrations must come
  // from the builder.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  // Double-checked lazy creation. The unlocked read returns a ready instance cheaply, and the
  // second check inside the lock keeps two racing threads from each building one. Every caller
  // therefore gets the same FaqDao_Impl for this database.
  @Override
  public FaqDao faqDao() {
    if (_faqDao != null) {
      return _faqDao;
    } else {
      synchronized(this) {
        if(_faqDao == null) {
          _faqDao = new FaqDao_Impl(this);
        }
        return _faqDao;
      }
    }
  }

  // Same locking pattern as faqDao(), yielding one BannerDao_Impl per database.
  @Override
  public BannerDao bannerDao() {
    if (_bannerDao != null) {
      return _bannerDao;
    } else {
      synchronized(this) {
        if(_bannerDao == null) {
          _bannerDao = new BannerDao_Impl(this);
        }
        return _bannerDao;
      }
    }
  }

  // Same locking pattern, yielding one NewsDao_Impl per database.
  @Override
  public NewsDao newsDao() {
    if (_newsDao != null) {
      return _newsDao;
    } else {
      synchronized(this) {
        if(_newsDao == null) {
          _newsDao = new NewsDao_Impl(this);
        }
        return _newsDao;
      }
    }
  }

  // Same locking pattern, yielding one MapDao_Impl per database.
  @Override
  public MapDao mapDao() {
    if (_mapDao != null) {
      return _mapDao;
    } else {
      synchronized(this) {
        if(_mapDao == null) {
          _mapDao = new MapDao_Impl(this);
        }
        return _mapDao;
      }
    }
  }

  // Same locking pattern, yielding one SyncDao_Impl per database.
  @Override
  public SyncDao syncDao() {
    if (_syncDao != null) {
      return _syncDao;
    } else {
      synchronized(this) {
        if(_syncDao == null) {
          _syncDao = new SyncDao_Impl(this);
        }
        return _syncDao;
      }
    }
  }

  // Same locking pattern, yielding one CardProfileDao_Impl per database.
  @Override
  public CardProfileDao cardProfileDao() {
    if (_cardProfileDao != null) {
      return _cardProfileDao;
    } else {
      synchronized(this) {
        if(_cardProfileDao == null) {
          _cardProfileDao = new CardProfileDao_Impl(this);
        }
        return _cardProfileDao;
      }
    }
  }
}
