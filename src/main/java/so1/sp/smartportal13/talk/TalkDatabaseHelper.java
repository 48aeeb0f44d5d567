/*
 * Keeps the app's chat data in one SQLite file: threads, the messages (talks) in them, known
 * users, and which users take part in which thread. A single helper instance from getInstance
 * builds every table through makeSqlToCreateTable. On a fresh install it creates the current
 * schema; on an older file it walks onUpgrade one version at a time, renaming each table,
 * recreating it, copying rows across and dropping the old copy. Public methods assemble SQL text
 * directly and pass it through the shared insert, update, delete and query wrappers. genThread,
 * genTalk and genUser turn cursors into the nested Thread, Talk and User objects by reading
 * columns at fixed positions, so each projection array has to keep the order of its IDX constants.
 * A thread is identified both by its _id and by a locally assigned client_id, and talks and
 * membership rows carry both, which is why many methods come in a by-id and a by-client-id form.
 */
package so1.sp.smartportal13.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Locale;

import so1.sp.smartportal13.Link;

public class TalkDatabaseHelper extends SQLiteOpenHelper
{
	static String TAG = "TalkDatabaseHelper";
	static final String DATABASE_NAME = "talk.db";
	// 2 : User 테이블 추가
	// 3 : User 정보 축소, 친구주소록, Thread is_group 추가, talk_join_user 테이블 추가
	// 4 : User installed 추가, Thread recent_talk, notify 추가
	// 5 : thread 테이블에 client_id 추가, talk 테이블과 talk_join_user 에 client_thread_id 추가, User invited 추가
	// client_id 는 local 에서 thread 식별용
	static final int DATABASE_VERSION = 5;
	Context ctx;

	/**
	 * The one shared helper. getInstance creates it on first use and keeps it for the life of the
	 * process, so every caller works on the same database.
	 */
	private static TalkDatabaseHelper sSingleton;

	/**
	 * Projection for thread queries. genThread reads this order through ThreadColumns.IDX_*, so
	 * adding or moving a column here needs the matching index change; client_id sits at position
	 * 0.
	 */
	String[] threadAllColumns = {
		ThreadColumns.CONCRETE_CLIENT_ID,
		ThreadColumns.CONCRETE_ID,
		ThreadColumns.CONCRETE_DATE,
		ThreadColumns.CONCRETE_LAST,
		ThreadColumns.CONCRETE_IS_GROUP,
		ThreadColumns.CONCRETE_RECENT_TALK,
		ThreadColumns.CONCRETE_NOTIFY
	};

	/**
	 * Column names for the thread table. The plain names feed ContentValues and single-table where
	 * clauses. The CONCRETE_ forms are qualified with the table name for queries that list several
	 * tables. IDX_ values are positions in threadAllColumns.
	 */
	public interface ThreadColumns extends Columns{
		String DATE = "date";
		String LAST = "last";
		String IS_GROUP = "is_group";
		String RECENT_TALK = "recent_talk";
		String NOTIFY = "notify";

		/**
		 * From schema version 5, client_id is the thread table's integer primary key, so SQLite
		 * assigns it on insert. _id became a plain integer column that several rows may share.
		 */
		String CLIENT_ID = "client_id";
		String CONCRETE_CLIENT_ID = Tables.THREAD + "." + CLIENT_ID;
		String CONCRETE_ID = Tables.THREAD + "." + ID;
		String CONCRETE_DATE = Tables.THREAD + "." + DATE;
		String CONCRETE_LAST = Tables.THREAD + "." + LAST;
		String CONCRETE_IS_GROUP = Tables.THREAD + "." + IS_GROUP;
		String CONCRETE_RECENT_TALK = Tables.THREAD + "." + RECENT_TALK;
		String CONCRETE_NOTIFY = Tables.THREAD + "." + NOTIFY;

		/**
		 * Cursor positions within threadAllColumns, not the column order of the table itself.
		 */
		int IDX_CLIENT_ID = 0;
		int IDX_ID = 1;
		int IDX_DATE = 2;
		int IDX_LAST = 3;
		int IDX_IS_GROUP = 4;
		int IDX_RECENT_TALK = 5;
		int IDX_NOTIFY = 6;
	}

	// name, nickname 은 users 테이블에서 가져온다.
	String[] talkAllColumns = {
		TalkColumns.CONCRETE_ID + " as " + Columns.ID,
		TalkColumns.CONCRETE_SERVER_ID,
		TalkColumns.CONCRETE_STR_ID,
		UsersColumns.CONCRETE_NAME,
		UsersColumns.CONCRETE_NICKNAME,
		TalkColumns.CONCRETE_BODY,
		TalkColumns.CONCRETE_DATE,
		TalkColumns.CONCRETE_NON_READ_CNT,
		TalkColumns.CONCRETE_TYPE,
		TalkColumns.CONCRETE_MODE,
		TalkColumns.CONCRETE_PATH,
		TalkColumns.CONCRETE_STATUS,
		TalkColumns.CONCRETE_THREAD_ID,
		TalkColumns.CONCRETE_CLIENT_THREAD_ID
	};

	/**
	 * Column names for the users table. The IDX_ positions follow usersAllColumns and the first
	 * fifteen columns of the participant queries, and genUser relies on both.
	 */
	public interface UsersColumns extends Columns
	{
		String USERID = "userid";
		String SITEID = "siteid";
		String PHONE = "phone";
		String NAME = "name";
		String NICKNAME = "nickname";
		String CUSTOM_NICK = "custom_nick";
		String PROFILE_PHOTO = "profile_photo";
		String PROFILE_TEXT = "profile_text";
		String TYPE = "type"; // 0: 콘택트, 1: 추천친구, 2: 톡친구, 3: 멤버, 4: MyProfile, 5 : Admin
		String FAVORITE = "favorite";
		String BLOCK = "block";
		String FR_ADDR = "fr_addr";	// FRIEND=1
		String INSTALLED = "installed"; //N=0,Y=1
		String INVITED = "invited";

		String CONCRETE_USERID = Tables.USERS + "." + USERID;
		String CONCRETE_ID = Tables.USERS + "." + ID;
		String CONCRETE_SITEID = Tables.USERS + "." + SITEID;
		String CONCRETE_PHONE = Tables.USERS + "." + PHONE;
		String CONCRETE_NAME = Tables.USERS + "." + NAME;
		String CONCRETE_NICKNAME = Tables.USERS + "." + NICKNAME;
		String CONCRETE_CUSTOM_NICK = Tables.USERS + "." + CUSTOM_NICK;
		String CONCRETE_PROFILE_PHOTO = Tables.USERS + "." + PROFILE_PHOTO;
		String CONCRETE_PROFILE_TEXT = Tables.USERS + "." + PROFILE_TEXT;
		String CONCRETE_TYPE = Tables.USERS + "." + TYPE;
		String CONCRETE_FAVORITE = Tables.USERS + "." + FAVORITE;
		String CONCRETE_BLOCK = Tables.USERS + "." + BLOCK;
		String CONCRETE_FR_ADDR = Tables.USERS + "." + FR_ADDR;
		String CONCRETE_INSTALLED = Tables.USERS + "." + INSTALLED;
		String CONCRETE_INVITED = Tables.USERS + "." + INVITED;
		
		int IDX_ID = 0;
		int IDX_USERID = 1;
		int IDX_SITEID = 2;
		int IDX_PHONE = 3;
		int IDX_NAME = 4;
		int IDX_NICKNAME = 5;
		int IDX_CUSTOM_NICK = 6;
		int IDX_PROFILE_PHOTO = 7;
		int IDX_PROFILE_TEXT = 8;
		int IDX_TYPE = 9;
		int IDX_FAVORITE = 10;
		int IDX_BLOCK = 11;
		int IDX_FR_ADDR = 12;
		int IDX_INSTALLED = 13;
		int IDX_INVITED = 14;
	}

	/**
	 * Column names for the talk table. From version 3 on, NAME and NICKNAME are not talk columns;
	 * query results get them from users through talkAllColumns.
	 */
	public interface TalkColumns extends Columns
	{
		String SERVER_ID = "server_id";
		String STR_ID = "str_id";	// users.userid

		String NAME = "name";
		String NICKNAME = "nickname";
		String BODY = "body";
		String DATE = "date";
		String NON_READ_CNT = "non_read_cnt";
		String TYPE = "type";
		String MODE = "mode";	// INBOX or OUTBOX or SYSTEM
		String PATH = "path";
		String STATUS = "status";

		String THREAD_ID = "thread_id";
		String CLIENT_THREAD_ID = "client_thread_id";

		/**
		 * Only the version 1 and 2 talk tables declare this column; later schemas and
		 * makeContentValues(Talk) leave it out.
		 */
		String JOINED = "joined";

		String CONCRETE_SERVER_ID = Tables.TALK + "." + SERVER_ID;
		String CONCRETE_ID = Tables.TALK + "." + ID;
		String CONCRETE_STR_ID = Tables.TALK + "." + STR_ID;
		String CONCRETE_NAME = Tables.THREAD + "." + NAME;
		String CONCRETE_NICKNAME = Tables.THREAD + "." + NICKNAME;
		String CONCRETE_THREAD_ID = Tables.TALK + "." + THREAD_ID;
		String CONCRETE_CLIENT_THREAD_ID = Tables.TALK + "." + CLIENT_THREAD_ID;
		String CONCRETE_BODY = Tables.TALK + "." + BODY;
		String CONCRETE_DATE = Tables.TALK + "." + DATE;
		String CONCRETE_NON_READ_CNT = Tables.TALK + "." + NON_READ_CNT;
		String CONCRETE_TYPE = Tables.TALK + "." + TYPE;
		String CONCRETE_MODE = Tables.TALK + "." + MODE;
		String CONCRETE_PATH = Tables.TALK + "." + PATH;
		String CONCRETE_STATUS = Tables.TALK + "." + STATUS;
		String CONCRETE_JOINED= Tables.TALK + "." + JOINED;

		/**
		 * Positions in talkAllColumns, where positions 3 and 4 hold users.name and users.nickname.
		 */
		int IDX_ID = 0;
		int IDX_SERVER_ID = 1;
		int IDX_STR_ID = 2;
		int IDX_NAME = 3;
		int IDX_NICKNAME = 4;
		int IDX_BODY = 5;
		int IDX_DATE = 6;
		int IDX_NON_READ_CNT = 7;
		int IDX_TYPE = 8;
		int IDX_MODE = 9;
		int IDX_PATH = 10;
		int IDX_STATUS = 11;
		int IDX_THREAD_ID = 12;
		int IDX_CLIENT_THREAD_ID = 13;
	}

	/**
	 * Column names for the membership table: one row per user per thread, with the user's role in
	 * that thread in TYPE.
	 */
	public interface TalkJoinUserColumns extends Columns
	{
		String THREAD_ID = "thread_id";
		String CLIENT_THREAD_ID = "client_thread_id"; 
		String USERID = "userid";	// users.userid
		String TYPE = "type";		// 대화 참여자 타입 0 : normal, 1: creator, 2: leader

		String CONCRETE_ID = Tables.TALK_JOIN_USER + "." + ID;
		String CONCRETE_THREAD_ID = Tables.TALK_JOIN_USER + "." + THREAD_ID;
		String CONCRETE_CLIENT_THREAD_ID = Tables.TALK_JOIN_USER + "." + CLIENT_THREAD_ID;
		String CONCRETE_USERID = Tables.TALK_JOIN_USER + "." + USERID;
		String CONCRETE_TYPE = Tables.TALK_JOIN_USER + "." + TYPE;

		/**
		 * These positions also match the declared column order of the version 5 table. The version
		 * 4 to 5 migration depends on that order because it inserts without a column list.
		 */
		int IDX_ID = 0;
		int IDX_THREAD_ID = 1;
		int IDX_CLIENT_THREAD_ID = 2;
		int IDX_USERID = 3;
		int IDX_TYPE = 4;

	}

	/**
	 * Table names, used both in the DDL and as prefixes of the CONCRETE_ column names.
	 */
	public interface Tables {

		String THREAD = "thread";
		String TALK = "talk";
		String USERS = "users";
		String TALK_JOIN_USER = "talk_join_user";	// users - thread join table
	}

	/**
	 * Shared _id name. In users and talk it is the primary key; in thread, from version 5, it is
	 * an ordinary column beside client_id.
	 */
	public interface Columns
	{
		String ID = "_id";
	}

	// ---------- 상수값 ------------
	public static final int USER_TYPE_NONE = 0;
	/**
	 * Values of users.type. The user list queries filter on them, and modifyUsers uses them when
	 * it inserts unknown users.
	 */
	public static final int USER_TYPE_RECOM = 1;
	public static final int USER_TYPE_TALK = 2;
	public static final int USER_TYPE_MEMBER = 3;
	public static final int USER_TYPE_SELF = 4;
	public static final int USER_TYPE_ADMIN = 5;
	
	/**
	 * Values of users.block; zero means neither.
	 */
	public static final int USER_BLOCK_HIDE = 1;
	public static final int USER_BLOCK_BLOCK = 2;

	/**
	 * Values stored in talk_join_user.type. Participant queries return this value as chat_type,
	 * and genUser places it in User.chatType; Talk.ROLE_* repeat the same numbers.
	 */
	public static final int TALK_JOIN_TYPE_NORMAL = 0; 
	public static final int TALK_JOIN_TYPE_CREATOR = 1;
	public static final int TALK_JOIN_TYPE_LEADER = 2;

	// section index of user lists - favorite, talk, member, recommend
	public static final int USER_SEC_FAVORITE_IDX = 0;
	public static final int USER_SEC_TALK_IDX = 1;
	public static final int USER_SEC_MEMBER_IDX = 2;
	public static final int USER_SEC_RECOM_IDX = 3;
	/**
	 * Shares index 1 with USER_SEC_TALK_IDX. queryUsersAsFriend returns only two sections,
	 * favorites and friends, and uses this index for the second.
	 */
	public static final int USER_SEC_FRIEND_IDX = 1;
	// ----------------------

	public static TalkDatabaseHelper getInstance(Context context)
	{
		// The first call creates the helper with the context it is given. Every later call returns
		// that same helper and does not use its context argument.
		if(sSingleton == null) 
			sSingleton = new TalkDatabaseHelper(context);
		return sSingleton;
	}

	/**
	 * Nothing is opened here. SQLiteOpenHelper opens the file, running onCreate or onUpgrade if
	 * needed, on the first getWritableDatabase or getReadableDatabase call.
	 */
	TalkDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;
	}

	/**
	 * The three transaction methods act on the writable database. Callers pair them as modifyUsers
	 * does: beginTransaction, the writes, setTransactionSuccessful, then endTransaction.
	 * endTransaction without setTransactionSuccessful rolls the writes back.
	 */
	public void beginTransaction()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
	}
	
	public void endTransaction()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.endTransaction();
	}
	
	public void setTransactionSuccessful()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.setTransactionSuccessful();
	}
	
	/**
	 * Returns the CREATE TABLE text of one table as it was at the given schema version, so
	 * onCreate and each upgrade step build exactly that version's layout. It returns null when the
	 * table did not exist at that version, such as talk_join_user at version 1 or 2, or when the
	 * table or version is unknown.
	 */
	String makeSqlToCreateTable(String tableName, int version)
	{
		if (tableName.equals(Tables.THREAD))
		{
			// Versions 1 and 2 share one thread layout; is_group arrives in 3, and recent_talk and
			// notify in 4.
			if (version == 1 || version == 2)
			{
				return "create table " + Tables.THREAD +
						" (_id integer primary key, " +
						ThreadColumns.DATE + " integer not null, " +
						ThreadColumns.LAST + " text not null);";
			}
			else if (version == 3)
			{
				return "create table " + Tables.THREAD +
						" (_id integer primary key, " +
						ThreadColumns.DATE + " integer not null, " +
						ThreadColumns.LAST + " text not null, " +
						ThreadColumns.IS_GROUP + " integer not null default 0);";
			}
			else if (version == 4)
			{
				return "create table " + Tables.THREAD +
						" (_id integer primary key, " +
						ThreadColumns.DATE + " integer not null, " +
						ThreadColumns.LAST + " text not null, " +
						ThreadColumns.IS_GROUP + " integer not null default 0, " +
						ThreadColumns.RECENT_TALK + " text, " +
						ThreadColumns.NOTIFY + " integer not null default 1);";	// notification of message on/off
			}
			else if (version == 5)
			{
				// Declaring client_id as integer primary key makes it an alias of the rowid. An
				// insert that omits it, as makeContentValues(Thread) always does, therefore gets
				// the next number, and insert returns it.
				return "create table " + Tables.THREAD +
						" (" + ThreadColumns.CLIENT_ID + " integer primary key, " +
						ThreadColumns.ID + " integer, " +
						ThreadColumns.DATE + " integer not null, " +
						ThreadColumns.LAST + " text not null, " +
						ThreadColumns.IS_GROUP + " integer not null default 0, " +
						ThreadColumns.RECENT_TALK + " text, " +
						ThreadColumns.NOTIFY + " integer not null default 1);";	// notification of message on/off
			}
		}
		else if (tableName.equals(Tables.TALK))
		{
			// Early talk rows carry the sender's name and nickname themselves; the version 2 to 3
			// step moves these into users.
			if (version == 1 || version == 2)
			{
				return "create table " + Tables.TALK +
						" (_id integer primary key, " +	// local oid
						TalkColumns.SERVER_ID + " integer, " +	// server oid
						TalkColumns.STR_ID + " text not null," +
						TalkColumns.NAME + " text not null, " +
						TalkColumns.NICKNAME + " text not null, " +
						TalkColumns.BODY + " text not null," +
						TalkColumns.DATE + " integer not null," +
						TalkColumns.NON_READ_CNT + " integer default 0," +
						TalkColumns.TYPE + " integer not null," +
						TalkColumns.MODE + " integer not null," +
						TalkColumns.PATH + " text," +
						TalkColumns.STATUS + " integer default 0," +
						TalkColumns.JOINED + " integer default 1," +
						TalkColumns.THREAD_ID + " integer references " + Tables.THREAD + "(" + ThreadColumns.ID + ")" +
						");";
			}
			else if (version == 3 || version == 4)
			{
				// name, nickname 은 users 테이블로 이동
				return "create table " + Tables.TALK +
						" (_id integer primary key, " +	// local oid
						TalkColumns.SERVER_ID + " integer, " +	// server oid
						TalkColumns.STR_ID + " text not null," +
						TalkColumns.BODY + " text not null," +
						TalkColumns.DATE + " integer not null," +
						TalkColumns.NON_READ_CNT + " integer default 0," +
						TalkColumns.TYPE + " integer not null," +
						TalkColumns.MODE + " integer not null," +
						TalkColumns.PATH + " text," +
						TalkColumns.STATUS + " integer default 0," +
						TalkColumns.THREAD_ID + " integer references " + Tables.THREAD + "(" + ThreadColumns.ID + ")" +
						");";
			}
			else if (version == 5)
			{
				// Same as versions 3 and 4, plus client_thread_id, which holds the client_id of
				// the owning thread.
				return "create table " + Tables.TALK +
						" (_id integer primary key, " +	// local oid
						TalkColumns.SERVER_ID + " integer, " +	// server oid
						TalkColumns.STR_ID + " text not null," +
						TalkColumns.BODY + " text not null," +
						TalkColumns.DATE + " integer not null," +
						TalkColumns.NON_READ_CNT + " integer default 0," +
						TalkColumns.TYPE + " integer not null," +
						TalkColumns.MODE + " integer not null," +
						TalkColumns.PATH + " text," +
						TalkColumns.STATUS + " integer default 0," +
						TalkColumns.THREAD_ID + " integer references " + Tables.THREAD + "(" + ThreadColumns.ID + ")" + ", " +
						TalkColumns.CLIENT_THREAD_ID + " integer" +
						");";
			}
		}
		else if (tableName.equals(Tables.USERS))
		{
			// userid is unique here, so when the version 2 to 3 step copies message senders with
			// INSERT OR IGNORE, any sender already listed is skipped.
			if (version == 1 || version == 2)
			{
				return "create table " + Tables.USERS +
						" (_id integer auto_increment primary key, " +
						UsersColumns.USERID + " text not null unique, " +
						UsersColumns.SITEID + " text not null, " +
						UsersColumns.NAME + " text not null, " +
						UsersColumns.NICKNAME + " text, " +
						UsersColumns.PROFILE_PHOTO + " text," +
						UsersColumns.PROFILE_TEXT + " text," +
						UsersColumns.TYPE + " integer not null," +
						UsersColumns.FAVORITE + " integer, " +
						UsersColumns.BLOCK + " integer " +
						");";
			}
			else if (version == 3)
			{
				// siteid becomes nullable, and phone, custom_nick and fr_addr are added; rows
				// copied from version 2 get the defaults.
				return "create table " + Tables.USERS +
						" (_id integer primary key, " +
						UsersColumns.USERID + " text not null unique, " +
						UsersColumns.SITEID + " text, " +
						UsersColumns.PHONE + " text, " +
						UsersColumns.NAME + " text not null, " +
						UsersColumns.NICKNAME + " text, " +
						UsersColumns.CUSTOM_NICK + " text, " +
						UsersColumns.PROFILE_PHOTO + " text," +
						UsersColumns.PROFILE_TEXT + " text," +
						UsersColumns.TYPE + " integer not null default 0," +
						UsersColumns.FAVORITE + " integer default 0, " +
						UsersColumns.BLOCK + " integer default 0, " + 
						UsersColumns.FR_ADDR + " integer default 0 " +
						");";
			}
			else if (version == 4)
			{
				return "create table " + Tables.USERS +
						" (_id integer primary key, " +
						UsersColumns.USERID + " text not null unique, " +
						UsersColumns.SITEID + " text, " +
						UsersColumns.PHONE + " text, " +
						UsersColumns.NAME + " text not null, " +
						UsersColumns.NICKNAME + " text, " +
						UsersColumns.CUSTOM_NICK + " text, " +
						UsersColumns.PROFILE_PHOTO + " text," +
						UsersColumns.PROFILE_TEXT + " text," +
						UsersColumns.TYPE + " integer not null default 0," +
						UsersColumns.FAVORITE + " integer default 0, " +
						UsersColumns.BLOCK + " integer default 0, " + 
						UsersColumns.FR_ADDR + " integer default 0, " +
						UsersColumns.INSTALLED + " integer default 0 " +
						");";
			}
			else if (version == 5)
			{
				return "create table " + Tables.USERS +
						" (_id integer primary key, " +
						UsersColumns.USERID + " text not null unique, " +
						UsersColumns.SITEID + " text, " +
						UsersColumns.PHONE + " text, " +
						UsersColumns.NAME + " text not null, " +
						UsersColumns.NICKNAME + " text, " +
						UsersColumns.CUSTOM_NICK + " text, " +
						UsersColumns.PROFILE_PHOTO + " text," +
						UsersColumns.PROFILE_TEXT + " text," +
						UsersColumns.TYPE + " integer not null default 0," +
						UsersColumns.FAVORITE + " integer default 0, " +
						UsersColumns.BLOCK + " integer default 0, " + 
						UsersColumns.FR_ADDR + " integer default 0, " +
						UsersColumns.INSTALLED + " integer default 0, " +
						UsersColumns.INVITED + " integer default 0 " +
						");";
			}
		}
		else if (tableName.equals(Tables.TALK_JOIN_USER))
		{
			// The unique constraint with on conflict ignore turns a second row for the same thread
			// and user into a silent no-op instead of an error.
			if (version == 3 || version == 4)
			{
				return "create table " + Tables.TALK_JOIN_USER + " (_id integer primary key, " +
						TalkJoinUserColumns.THREAD_ID + " integer not null, " +
						TalkJoinUserColumns.USERID + " text not null, " +
						TalkJoinUserColumns.TYPE + " integer not null default 0, " +	// 1: creator (방장), 2: leader
						"unique (" + TalkJoinUserColumns.THREAD_ID + ", " + TalkJoinUserColumns.USERID + ") on conflict ignore" + 
						");";
			}
			else if (version == 5)
			{
				// client_thread_id defaults to -1 and is part of the uniqueness key, so the same
				// user may appear for one thread id under different client thread ids.
				return "create table " + Tables.TALK_JOIN_USER + " (_id integer primary key, " +
						TalkJoinUserColumns.THREAD_ID + " integer not null, " +
						TalkJoinUserColumns.CLIENT_THREAD_ID + " integer not null default -1, " +
						TalkJoinUserColumns.USERID + " text not null, " +
						TalkJoinUserColumns.TYPE + " integer not null default 0, " +	// 1: creator (방장), 2: leader
						"unique (" + TalkJoinUserColumns.THREAD_ID + ", " + TalkJoinUserColumns.CLIENT_THREAD_ID + ", " + TalkJoinUserColumns.USERID + ") on conflict ignore" + 
						");";
			}
		}
		// Reached when no branch matched; the caller receives null.
		return null;
	}

	/**
	 * Runs only for a file with no schema yet. It builds all four tables directly at the current
	 * version and never goes through the onUpgrade steps.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(makeSqlToCreateTable(Tables.THREAD, DATABASE_VERSION));
		db.execSQL(makeSqlToCreateTable(Tables.TALK, DATABASE_VERSION));
		db.execSQL(makeSqlToCreateTable(Tables.USERS, DATABASE_VERSION));
		db.execSQL(makeSqlToCreateTable(Tables.TALK_JOIN_USER, DATABASE_VERSION));
	}

	/**
	 * First step of every table rebuild in onUpgrade. The live table is renamed, for example users
	 * to users_old, and a fresh table of the target version takes the original name; the caller
	 * then copies rows over and drops the renamed table.
	 */
	void renameTableAndCreateNewTable(SQLiteDatabase db, String tableName, String renameTable, int version)
	{
		db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + renameTable + ";");
		db.execSQL(makeSqlToCreateTable(tableName, version));
	}

	/**
	 * There is no IF EXISTS clause, so dropping a table that is not there throws and aborts the
	 * upgrade.
	 */
	void dropTable(SQLiteDatabase db, String tableName)
	{
		db.execSQL("DROP TABLE " + tableName + ";");
	}

	// Migrates the tables step by step from oldVersion up to newVersion.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// SQLiteOpenHelper supplies oldVersion and newVersion when the file's stored version is
		// below DATABASE_VERSION.
		Log.d("SmartPortal", "TalkDatabaseHelper, onUpgrade oldVersion:" + oldVersion + ", newVersion:" + newVersion);
		
		// All steps share one transaction, and setTransactionSuccessful is reached only when every
		// step has completed without an exception.
		db.beginTransaction();

		// Each pass lifts the schema from version to version + 1. A file at version 2 opened with
		// version 5 runs the steps for 2, 3 and 4 in that order, each relying on the layout the
		// previous one left.
		for (int version = oldVersion; version < newVersion; ++version)
		{
			// Version 1 to 2 only adds the users table.
			if (version == 1)
			{
				db.execSQL(makeSqlToCreateTable(Tables.USERS, version + 1));
			}
			else if (version == 2)
			{
				// Version 2 to 3: users gains phone, custom_nick and fr_addr, and senders move
				// from talk into users. thread gains is_group, talk_join_user is created, and talk
				// loses its name columns.
				int newVer = version + 1;

				// users table
				renameTableAndCreateNewTable(db, Tables.USERS, Tables.USERS + "_old", newVer);
				// Only the columns that existed in version 2 are copied. _id is not among them, so
				// users rows receive new _id values, and the added columns take their defaults.
				db.execSQL("INSERT INTO " + Tables.USERS +
						"(" + 
						UsersColumns.USERID + ", " +
						UsersColumns.SITEID + ", " +
						UsersColumns.NAME + ", " +
						UsersColumns.NICKNAME + ", " +
						UsersColumns.PROFILE_PHOTO + ", " +
						UsersColumns.PROFILE_TEXT + ", " +
						UsersColumns.TYPE + ", " +
						UsersColumns.FAVORITE + ", " +
						UsersColumns.BLOCK +
						") SELECT " +
						UsersColumns.USERID + ", " +
						UsersColumns.SITEID + ", " +
						UsersColumns.NAME + ", " +
						UsersColumns.NICKNAME + ", " +
						UsersColumns.PROFILE_PHOTO + ", " +
						UsersColumns.PROFILE_TEXT + ", " +
						UsersColumns.TYPE + ", " +
						UsersColumns.FAVORITE + ", " +
						UsersColumns.BLOCK +
						" FROM " + Tables.USERS + "_old;");
				dropTable(db, Tables.USERS + "_old");
				// Talks with a null or empty sender are removed before senders are copied into
				// users, where userid is not null.
				db.execSQL("DELETE FROM " + Tables.TALK + " WHERE " + TalkColumns.STR_ID + " is null or " + TalkColumns.STR_ID + " = ''");
				// talk 의 발신자를 users 테이블로 옮긴다.
				db.execSQL("INSERT or IGNORE INTO " + Tables.USERS + "(" + UsersColumns.USERID + ", " + UsersColumns.NAME + ", " + UsersColumns.NICKNAME + ", "+ UsersColumns.TYPE + ") SELECT " + TalkColumns.STR_ID + ", " + TalkColumns.NAME + ", " + TalkColumns.NICKNAME + ", 2 FROM " + Tables.TALK + ";");

				// thread table
				renameTableAndCreateNewTable(db, Tables.THREAD, Tables.THREAD + "_old", newVer);
				// Thread _id values are kept so that talk.thread_id still points at the same
				// threads; is_group takes its default 0.
				db.execSQL("INSERT INTO " + Tables.THREAD +
						"(" + ThreadColumns.ID + ", " +
						ThreadColumns.DATE + ", " + 
						ThreadColumns.LAST + ") SELECT " +
						ThreadColumns.ID + ", " + 
						ThreadColumns.DATE + ", " + 
						ThreadColumns.LAST + " FROM " + Tables.THREAD + "_old;" 
				);
				dropTable(db, Tables.THREAD + "_old");

				// talk_join_user table
				db.execSQL(makeSqlToCreateTable(Tables.TALK_JOIN_USER, newVer));
				// Membership is rebuilt from the messages. Every talk yields a (thread_id, sender)
				// pair, and the unique constraint with on conflict ignore keeps one row per pair.
				// For example, three messages from one sender in one thread give a single
				// membership row with type 0.
				db.execSQL("INSERT INTO " + Tables.TALK_JOIN_USER +
						"(" + TalkJoinUserColumns.THREAD_ID  + ", " +
						TalkJoinUserColumns.USERID +
						") " +
						"SELECT " + TalkColumns.THREAD_ID  + ", " +
						TalkColumns.STR_ID + " FROM " + Tables.TALK + ";"
				);

				// talk table
				renameTableAndCreateNewTable(db, Tables.TALK, Tables.TALK + "_old", newVer);
				// The talk copy drops name and nickname, which are later read from users through
				// str_id. _id is not copied, so talks are renumbered.
				db.execSQL("INSERT INTO " + Tables.TALK +
						"(" + 
						TalkColumns.SERVER_ID + ", " +
						TalkColumns.STR_ID + ", " +
						TalkColumns.BODY + ", " +
						TalkColumns.DATE + ", " +
						TalkColumns.NON_READ_CNT + ", " +
						TalkColumns.TYPE + ", " +
						TalkColumns.MODE + ", " +
						TalkColumns.PATH + ", " +
						TalkColumns.STATUS + ", " +
						TalkColumns.THREAD_ID +
						") SELECT " + 
						TalkColumns.SERVER_ID + ", " +
						TalkColumns.STR_ID + ", " +
						TalkColumns.BODY + ", " +
						TalkColumns.DATE + ", " +
						TalkColumns.NON_READ_CNT + ", " +
						TalkColumns.TYPE + ", " +
						TalkColumns.MODE + ", " +
						TalkColumns.PATH + ", " +
						TalkColumns.STATUS + ", " +
						TalkColumns.THREAD_ID +
						" FROM " + Tables.TALK + "_old;"
				);
				dropTable(db, Tables.TALK + "_old");
			}
			else if (version == 3)
			{
				// Version 3 to 4: users gains installed, and thread gains recent_talk and notify.
				int newVer = version + 1;

				// user 테이블, type 이 0 이 아니면 installed 로 본다.
				renameTableAndCreateNewTable(db, Tables.USERS, Tables.USERS + "_old", newVer);
				// installed is derived from the old type: a row with type 0 gets installed 0, and
				// any other type, for example 2, gets installed 1.
				db.execSQL("INSERT INTO " + Tables.USERS + "(" +
						UsersColumns.USERID + ", " +
						UsersColumns.SITEID + ", " +
						UsersColumns.PHONE + ", " +
						UsersColumns.NAME + ", " +
						UsersColumns.NICKNAME + ", " +
						UsersColumns.CUSTOM_NICK + ", " +
						UsersColumns.PROFILE_PHOTO + "," +
						UsersColumns.PROFILE_TEXT + "," +
						UsersColumns.TYPE + "," +
						UsersColumns.FAVORITE + ", " +
						UsersColumns.BLOCK + ", " +
						UsersColumns.FR_ADDR + ", " +
						UsersColumns.INSTALLED +
						") SELECT " +
						UsersColumns.USERID + ", " +
						UsersColumns.SITEID + ", " +
						UsersColumns.PHONE + ", " +
						UsersColumns.NAME + ", " +
						UsersColumns.NICKNAME + ", " +
						UsersColumns.CUSTOM_NICK + ", " +
						UsersColumns.PROFILE_PHOTO + "," +
						UsersColumns.PROFILE_TEXT + "," +
						UsersColumns.TYPE + "," +
						UsersColumns.FAVORITE + ", " +
						UsersColumns.BLOCK + ", " +
						UsersColumns.FR_ADDR + ", " +
						"case " + UsersColumns.TYPE + " when 0 then 0 else 1 end " +
						" FROM " + Tables.USERS + "_old;");
				dropTable(db, Tables.USERS + "_old");

				// thread 테이블, notify 는 on 으로 설정
				renameTableAndCreateNewTable(db, Tables.THREAD, Tables.THREAD + "_old", newVer);
				// recent_talk is not copied and starts as null; notify is written as 1 for every
				// existing thread.
				db.execSQL("INSERT INTO " + Tables.THREAD + 
						"(" + ThreadColumns.ID + ", " +
						ThreadColumns.DATE + ", " +
						ThreadColumns.LAST + ", " +
						ThreadColumns.IS_GROUP + ", " +
						ThreadColumns.NOTIFY + ") SELECT " +
						ThreadColumns.ID + ", " +
						ThreadColumns.DATE + ", " +
						ThreadColumns.LAST + ", " +
						ThreadColumns.IS_GROUP + ", " +
						"1 " +
						" FROM " + Tables.THREAD + "_old;"
				);
				dropTable(db, Tables.THREAD + "_old");
			}
			else if (version == 4)
			{
				// Version 4 to 5: users gains invited, and thread gains client_id as its primary
				// key. talk_join_user and talk both gain a client thread id taken from the rebuilt
				// thread table.
				int newVer = version + 1;
				// user 테이블
				renameTableAndCreateNewTable(db, Tables.USERS, Tables.USERS + "_old", newVer);
				// invited is left out and takes its default 0.
				db.execSQL("INSERT INTO " + Tables.USERS + "(" +
						UsersColumns.USERID + ", " +
						UsersColumns.SITEID + ", " +
						UsersColumns.PHONE + ", " +
						UsersColumns.NAME + ", " +
						UsersColumns.NICKNAME + ", " +
						UsersColumns.CUSTOM_NICK + ", " +
						UsersColumns.PROFILE_PHOTO + ", " +
						UsersColumns.PROFILE_TEXT + ", " +
						UsersColumns.TYPE + ", " +
						UsersColumns.FAVORITE + ", " +
						UsersColumns.BLOCK + ", " +
						UsersColumns.FR_ADDR + ", " +
						UsersColumns.INSTALLED +
						") SELECT " +
						UsersColumns.USERID + ", " +
						UsersColumns.SITEID + ", " +
						UsersColumns.PHONE + ", " +
						UsersColumns.NAME + ", " +
						UsersColumns.NICKNAME + ", " +
						UsersColumns.CUSTOM_NICK + ", " +
						UsersColumns.PROFILE_PHOTO + ", " +
						UsersColumns.PROFILE_TEXT + ", " +
						UsersColumns.TYPE + ", " +
						UsersColumns.FAVORITE + ", " +
						UsersColumns.BLOCK + ", " +
						UsersColumns.FR_ADDR + ", " +
						UsersColumns.INSTALLED +
						" FROM " + Tables.USERS + "_old;");
				dropTable(db, Tables.USERS + "_old");
				
				// clean trashes
				db.execSQL("DELETE FROM " + Tables.TALK + " WHERE " + TalkColumns.THREAD_ID + " = -1;");
				// After these deletes, no talk, membership or thread row whose thread id is -1
				// survives into version 5.
				db.execSQL("DELETE FROM " + Tables.TALK_JOIN_USER + " WHERE " + TalkJoinUserColumns.THREAD_ID + " = -1;");
				db.execSQL("DELETE FROM " + Tables.THREAD + " WHERE " + ThreadColumns.ID + " = -1;");

				// thread 테이블
				renameTableAndCreateNewTable(db, Tables.THREAD, Tables.THREAD + "_old", newVer);
				// client_id is not listed, so SQLite gives each copied thread a new client_id.
				// This copy must finish before the two below, because they look up the client id
				// by joining on thread._id.
				db.execSQL("INSERT INTO " + Tables.THREAD + 
						"(" + ThreadColumns.ID + ", " +
						ThreadColumns.DATE + ", " +
						ThreadColumns.LAST + ", " +
						ThreadColumns.IS_GROUP + ", " +
						ThreadColumns.RECENT_TALK + ", " +
						ThreadColumns.NOTIFY + ") SELECT " +
						ThreadColumns.ID + ", " +
						ThreadColumns.DATE + ", " +
						ThreadColumns.LAST + ", " +
						ThreadColumns.IS_GROUP + ", " +
						ThreadColumns.RECENT_TALK + ", " +
						ThreadColumns.NOTIFY +
						" FROM " + Tables.THREAD + "_old;"
				);
				dropTable(db, Tables.THREAD + "_old");

				// join 테이블, client_thread_id 는 새 thread 테이블의 client_id 로 채운다.
				renameTableAndCreateNewTable(db, Tables.TALK_JOIN_USER, Tables.TALK_JOIN_USER + "_old", newVer);
				// The insert has no column list, so the select must follow the version 5 column
				// order: _id, thread_id, client_thread_id, userid, type. The inner join fills
				// client_thread_id from the matching thread; for example, a thread with _id 7 that
				// received client_id 3 gives its members client_thread_id 3. Membership rows whose
				// thread_id matches no thread are not copied.
				db.execSQL("INSERT INTO " + Tables.TALK_JOIN_USER + " SELECT " +
						Tables.TALK_JOIN_USER + "_old" + "." + TalkJoinUserColumns.ID + ", " +
						TalkJoinUserColumns.THREAD_ID + ", " +
						Tables.THREAD + "." + ThreadColumns.CLIENT_ID + ", " +
						TalkJoinUserColumns.USERID + ", " +
						TalkJoinUserColumns.TYPE + " FROM " +
						Tables.TALK_JOIN_USER + "_old" + ", " +
						Tables.THREAD + " WHERE " +
						Tables.TALK_JOIN_USER + "_old" + "." + TalkJoinUserColumns.THREAD_ID + "=" +
						Tables.THREAD + "." + ThreadColumns.ID + ";"
				);
				dropTable(db, Tables.TALK_JOIN_USER + "_old");

				// talk 테이블
				renameTableAndCreateNewTable(db, Tables.TALK, Tables.TALK + "_old", newVer);
				// Same pattern for talk, this time keeping _id. talk_old._id and talk_old.date are
				// qualified because thread has columns with those names. Talks whose thread_id
				// matches no thread are not carried over.
				db.execSQL("INSERT INTO " + Tables.TALK + " SELECT " +
						Tables.TALK + "_old" + "." + TalkColumns.ID + ", " +
						TalkColumns.SERVER_ID + ", " +
						TalkColumns.STR_ID + ", " +
						TalkColumns.BODY + ", " +
						Tables.TALK + "_old" + "." + TalkColumns.DATE + ", " +
						TalkColumns.NON_READ_CNT + ", " +
						TalkColumns.TYPE + ", " +
						TalkColumns.MODE + ", " +
						TalkColumns.PATH + ", " +
						TalkColumns.STATUS + ", " +
						TalkColumns.THREAD_ID + ", " +
						Tables.THREAD + "." + ThreadColumns.CLIENT_ID + " FROM " +
						Tables.TALK + "_old" + ", " +
						Tables.THREAD + " WHERE " +
						Tables.TALK + "_old" + "." + TalkColumns.THREAD_ID + "=" +
						Tables.THREAD + "." + ThreadColumns.ID + ";"
				);
				dropTable(db, Tables.TALK + "_old");
			}
		}
		// Marks the upgrade transaction to commit when it ends.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// --------------------- thread ---------------------------------------------

	static public Thread genThread(Cursor cur)
	{
		// A cursor still positioned before its first row yields null instead of being read. The
		// cursor must use threadAllColumns, since every field is read by position.
		if (cur.getPosition() == -1)
			return null;
		
		Thread th = new Thread();

		// client_id is read from position 0, ahead of _id, following threadAllColumns.
		th.clientId = cur.getLong(ThreadColumns.IDX_CLIENT_ID);
		th.id = cur.getLong(ThreadColumns.IDX_ID);
		th.last = cur.getString(ThreadColumns.IDX_LAST);
		th.date = cur.getLong(ThreadColumns.IDX_DATE);
		th.isGroup = cur.getInt(ThreadColumns.IDX_IS_GROUP);
		th.recentTalk = cur.getString(ThreadColumns.IDX_RECENT_TALK);
		th.notify = cur.getInt(ThreadColumns.IDX_NOTIFY);

		return th;
	}

	// --------------------- Talk ---------------------------------------------

	static public Talk genTalk(Cursor cur)
	{
		// Unlike genThread and genUser there is no position check, so the cursor must already be
		// on a row. It must also use talkAllColumns, which is read by position.
		Talk tk = new Talk();

		tk.id = cur.getLong(TalkColumns.IDX_ID);
		tk.serverId = cur.getLong(TalkColumns.IDX_SERVER_ID);
		tk.strId = cur.getString(TalkColumns.IDX_STR_ID);
		tk.name = cur.getString(TalkColumns.IDX_NAME);
		tk.nickname = cur.getString(TalkColumns.IDX_NICKNAME);
		tk.body = cur.getString(TalkColumns.IDX_BODY);
		tk.date = cur.getLong(TalkColumns.IDX_DATE);
		tk.nonReadCnt = cur.getInt(TalkColumns.IDX_NON_READ_CNT);
		tk.type = cur.getInt(TalkColumns.IDX_TYPE);
		tk.mode = cur.getInt(TalkColumns.IDX_MODE);
		tk.path = cur.getString(TalkColumns.IDX_PATH);
		tk.status = cur.getInt(TalkColumns.IDX_STATUS);
		tk.threadId = cur.getLong(TalkColumns.IDX_THREAD_ID);
		tk.clientThreadId = cur.getLong(TalkColumns.IDX_CLIENT_THREAD_ID);

		// Name and nickname are trimmed of surrounding white space; null values stay null.
		if (tk.name != null) tk.name = tk.name.trim();
		if (tk.nickname != null) tk.nickname = tk.nickname.trim();

		return tk;
	}

	// -------------------- User ----------------------------------

	static public User genUser(Cursor cur)
	{
		// Reads the fifteen users columns by position, so the projection must start with the
		// columns of usersAllColumns in that order. A cursor before its first row gives null.
		if (cur.getPosition() == -1)
			return null;

		User user = new User();

		user.id = cur.getLong(UsersColumns.IDX_ID);
		user.userid = cur.getString(UsersColumns.IDX_USERID);
		user.siteid = cur.getString(UsersColumns.IDX_SITEID);
		user.phone = cur.getString(UsersColumns.IDX_PHONE);
		user.name = cur.getString(UsersColumns.IDX_NAME);
		user.nickname = cur.getString(UsersColumns.IDX_NICKNAME);
		user.customNick = cur.getString(UsersColumns.IDX_CUSTOM_NICK);
		user.profilePhoto = cur.getString(UsersColumns.IDX_PROFILE_PHOTO);
		user.profileText = cur.getString(UsersColumns.IDX_PROFILE_TEXT);
		user.type = cur.getInt(UsersColumns.IDX_TYPE);
		user.favorite = cur.getInt(UsersColumns.IDX_FAVORITE);
		user.block = cur.getInt(UsersColumns.IDX_BLOCK);
		user.frAddr = cur.getInt(UsersColumns.IDX_FR_ADDR);
		user.installed = cur.getInt(UsersColumns.IDX_INSTALLED);
		user.invited = cur.getInt(UsersColumns.IDX_INVITED);
		if (user.name != null) user.name = user.name.trim();
		if (user.nickname != null) user.nickname = user.nickname.trim();
		if (user.customNick != null) user.customNick = user.customNick.trim();
		if (user.profileText != null) user.profileText = user.profileText.trim();

		// chat_type column, present when joined with talk_join_user
		if(cur.getColumnCount() > 15)
		{
			// Only the participant queries project a sixteenth column, talk_join_user.type as
			// chat_type, after the fifteen users columns. usersAllColumns has exactly fifteen, so
			// with it chatType stays null.
			user.chatType = cur.getInt(15);
		}
		return user;
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a duplicate
	 * users.userid.
	 */
	public long insert(SQLiteDatabase db, String tableName, ContentValues values)
	{
		return db.insert(tableName, null, values);
	}

	/**
	 * The where clause is raw SQL with no bound arguments, so callers embed values themselves; a
	 * null clause updates every row. Returns the number of rows changed.
	 */
	public long update(SQLiteDatabase db, String tableName, ContentValues values, String whereClause)
	{
		return db.update(tableName, values, whereClause, null);
	}

	/**
	 * True only when at least one row was removed; a null where clause deletes every row of the
	 * table.
	 */
	public boolean delete(SQLiteDatabase db, String tableName, String whereClause)
	{
		return db.delete(tableName, whereClause, null) > 0;
	}

	/**
	 * Every read in this class goes through here. The query is built as SELECT DISTINCT, so
	 * identical result rows collapse into one. tableName may be a comma-separated list or an
	 * aliased subquery, and limit uses SQLite's offset, count form, for example 70, 50.
	 */
	public Cursor query(SQLiteDatabase db, String tableName, String[] projection, String selection, String groupBy, String orderBy, String limit)
	{
		String sql = SQLiteQueryBuilder.buildQueryString(true, tableName, projection, selection, groupBy, null, orderBy, limit);
		return db.rawQuery(sql, null);
	}

	// doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value)
	{
		// For example, it's becomes it''s. A null input returns null, and string concatenation
		// then writes it as the text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	// -------------------- Thread ------------------------------

	ContentValues makeContentValues(Thread th)
	{
		// Puts only fields that are not null. An update through this leaves the other columns
		// untouched, and an insert lets them take their defaults. clientId is never put, which
		// lets SQLite assign it on insert.
		ContentValues cv = new ContentValues();

		if (th.id != null)
			cv.put(ThreadColumns.ID, th.id);
		if (th.date != null)
			cv.put(ThreadColumns.DATE, th.date);
		if (th.last != null)
			cv.put(ThreadColumns.LAST, th.last);
		if (th.isGroup != null)
			cv.put(ThreadColumns.IS_GROUP, th.isGroup);
		if (th.recentTalk != null)
			cv.put(ThreadColumns.RECENT_TALK, th.recentTalk);
		if (th.notify != null)
			cv.put(ThreadColumns.NOTIFY, th.notify);

		return cv;
	}

	/**
	 * Returns the new row id, which is also the thread's client_id because that column is the
	 * integer primary key; -1 on failure.
	 */
	public long insertThread(Thread th)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		return insert(db, Tables.THREAD, makeContentValues(th));
	}

	/**
	 * Stores -1 as client_thread_id, the same value the column would default to.
	 */
	public long insertTalkJoinUser(String userid, int type, long threadId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkJoinUserColumns.THREAD_ID, threadId);
		cv.put(TalkJoinUserColumns.CLIENT_THREAD_ID, -1);
		cv.put(TalkJoinUserColumns.USERID, userid);
		cv.put(TalkJoinUserColumns.TYPE, type);

		return insert(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv);
	}

	/**
	 * Like insertTalkJoinUser, but stores the given client thread id. The table's conflict clause
	 * ignores a row whose (thread_id, client_thread_id, userid) triple already exists.
	 */
	public long insertTalkJoinUserWithClientThreadId(String userid, int type, long threadId, long client_thread_id)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkJoinUserColumns.THREAD_ID, threadId);
		cv.put(TalkJoinUserColumns.CLIENT_THREAD_ID, client_thread_id);
		cv.put(TalkJoinUserColumns.USERID, userid);
		cv.put(TalkJoinUserColumns.TYPE, type);

		return insert(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv);
	}

	/**
	 * Matches thread._id, which since version 5 is not unique, so every local thread carrying that
	 * id is changed. Returns true when any row changed.
	 */
	public boolean updateThread(Thread th, long nID)
	{
		ContentValues cv = makeContentValues(th);
		String whereClause = Columns.ID + " = " + nID;
		long count = update(this.getWritableDatabase(), Tables.THREAD, cv, whereClause);

		return (count > 0);
	}

	/**
	 * Matches the primary key client_id, so at most one thread is changed.
	 */
	public boolean updateThreadByClientId(Thread th, long clientThreadId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = makeContentValues(th);
		String whereClause = ThreadColumns.CLIENT_ID + " = " + clientThreadId;
		long count = update(db, Tables.THREAD, cv, whereClause);
		return (count > 0);
	}

	/**
	 * updateThreadGroup and updateThreadRecentTalk each write a single column on the threads with
	 * that _id.
	 */
	public boolean updateThreadGroup(int isGroup, long nID)
	{
		ContentValues cv = new ContentValues();
		cv.put(ThreadColumns.IS_GROUP, isGroup);
		String whereClause = Columns.ID + " = " + nID;
		long count = update(this.getWritableDatabase(), Tables.THREAD, cv, whereClause);

		return (count > 0);
	}

	public boolean updateThreadRecentTalk(String recentTalk, long nID)
	{
		ContentValues cv = new ContentValues();
		cv.put(ThreadColumns.RECENT_TALK, recentTalk);
		String whereClause = Columns.ID + " = " + nID;
		long count = update(this.getWritableDatabase(), Tables.THREAD, cv, whereClause);

		return (count > 0);
	}

	public boolean updateThreadRecentTalkByClientId(String recentTalk, long clientId)
	{
		ContentValues cv = new ContentValues();
		cv.put(ThreadColumns.RECENT_TALK, recentTalk);
		String whereClause = ThreadColumns.CLIENT_ID + " = " + clientId;
		long count = update(this.getWritableDatabase(), Tables.THREAD, cv, whereClause);

		return (count > 0);
	}

	/**
	 * Changes one user's role in the threads whose thread_id matches; userid is quoted after its
	 * quotes are doubled.
	 */
	public boolean updateTalkJoinUserWithType(int typeVal, String userid, long threadId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkJoinUserColumns.TYPE, typeVal);
		String whereClause = TalkJoinUserColumns.THREAD_ID + " = " + threadId + " and " + TalkJoinUserColumns.USERID + " = " + "'" + escapeSql(userid) + "'";
		long count = update(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv, whereClause);

		return (count > 0);
	}

	/**
	 * Copies a thread id onto every membership row of one local thread, found by its client thread
	 * id.
	 */
	public boolean updateTalkJoinUserThreadIdByClientThreadId(long threadId, long client_thread_id)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkJoinUserColumns.THREAD_ID, threadId);
		String whereClause = TalkJoinUserColumns.CLIENT_THREAD_ID + " = " + client_thread_id;
		long count = update(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv, whereClause);
		
		return (count > 0);
	}

	/**
	 * The reverse: writes a client thread id onto every membership row with that thread id.
	 */
	public boolean updateTalkJoinUserClientThreadIdByThreadId(long client_thread_id, long threadId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkJoinUserColumns.CLIENT_THREAD_ID, client_thread_id);
		String whereClause = TalkJoinUserColumns.THREAD_ID + " = " + threadId;
		long count = update(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv, whereClause);

		return (count > 0);
	}

	/**
	 * Renames a user in all threads at once, matching the old userid exactly.
	 */
	public boolean updateTalkJoinUserUseridByUserid(String userid, String old_userid)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkJoinUserColumns.USERID, userid);
		String whereClause = TalkJoinUserColumns.USERID + " = '" + escapeSql(old_userid) + "'";
		long count = update(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv, whereClause);
		
		return (count > 0);
	}

	/**
	 * Removes the thread rows only; talks and membership rows are removed by their own delete
	 * methods.
	 */
	public boolean deleteThreadById(long nID)
	{
		String whereClause = Columns.ID + " = " + nID;
		return delete(this.getWritableDatabase(), Tables.THREAD, whereClause);
	}

	public boolean deleteThreadByClientId(long clientThreadId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = ThreadColumns.CLIENT_ID + " = " + clientThreadId;

		return delete(db, Tables.THREAD, whereClause);
	}

	/**
	 * Membership deletes by thread id, by client thread id, or for one user in one thread.
	 */
	public boolean deleteTalkJoinUserByThreadId(long nID)
	{
		String whereClause = TalkJoinUserColumns.THREAD_ID + " = " + nID;
		return delete(this.getWritableDatabase(), Tables.TALK_JOIN_USER, whereClause);
	}

	public boolean deleteTalkJoinUserByClientThreadId(long clientThreadId)
	{
		String whereClause = TalkJoinUserColumns.CLIENT_THREAD_ID + " = " + clientThreadId;
		return delete(this.getWritableDatabase(), Tables.TALK_JOIN_USER, whereClause);
	}

	public boolean deleteTalkJoinUserByUserid(long threadId, String userid)
	{
		String whereClause = TalkJoinUserColumns.THREAD_ID + " = " + threadId + " and " + 
				TalkJoinUserColumns.USERID + " = " + "'" + escapeSql(userid) + "'";
		return delete(this.getWritableDatabase(), Tables.TALK_JOIN_USER, whereClause);
	}

	// useridStr is an already formatted list for the "not in" clause
	public boolean deleteTalkJoinUserByUseridNotIncluded(long threadId, String useridStr)
	{
		// useridStr is inserted as is. For example, 'a','b' keeps members a and b of the thread
		// and removes the others. An empty string gives not in (), which SQLite accepts and which
		// removes every member of the thread.
		String whereClause = TalkJoinUserColumns.THREAD_ID + " = " + threadId + " and " + TalkJoinUserColumns.USERID + 
				" not in (" + useridStr + ")";
		return delete(this.getWritableDatabase(), Tables.TALK_JOIN_USER, whereClause);
	}

	/**
	 * Returns every thread, newest date first. Each thread then costs three more queries for its
	 * display names, unread count and participants, so n threads take 3n + 1 queries.
	 */
	public ArrayList<Thread> queryThreads(String myUserid)
	{
		Cursor cur = query(this.getReadableDatabase(), Tables.THREAD, threadAllColumns, null, null,
				ThreadColumns.DATE + " desc", null);
		ArrayList<Thread> threads = new ArrayList<Thread>();
		if(cur.moveToFirst())
		{
			Thread th = genThread(cur);
			th.names = queryJoinedName(th.id, th.clientId, myUserid);
			th.nonReadCnt = queryNonReadCntByThreadId(th.id);
			th.users = getUsersByThreadId(th.id, th.clientId);
			threads.add(th);

			while(cur.moveToNext())
			{
				th = genThread(cur);
				th.names = queryJoinedName(th.id, th.clientId, myUserid);
				th.nonReadCnt = queryNonReadCntByThreadId(th.id);
				th.users = getUsersByThreadId(th.id, th.clientId);
				threads.add(th);
			}
		}
		cur.close();
		return threads;
	}

	// admin thread (id -5) 는 제외한다.
	public ArrayList<Thread> queryThreadsWithoutAdmin(String myUserid)
	{
		Cursor cur = query(this.getReadableDatabase(), Tables.THREAD, threadAllColumns, null, null,
				ThreadColumns.DATE + " desc", null);
		ArrayList<Thread> threads = new ArrayList<Thread>();
		if(cur.moveToFirst())
		{
			Thread th;
			do
			{
				th = genThread(cur);

				// Threads with _id -5 are still read from the cursor, but they skip the three
				// per-thread queries and are left out of the list.
				if (th.id != -5)
				{
					th.names = queryJoinedName(th.id, th.clientId, myUserid);
					th.nonReadCnt = queryNonReadCntByThreadId(th.id);
					th.users = getUsersByThreadId(th.id, th.clientId);
					threads.add(th);
				}
			}
			while(cur.moveToNext());
		}
		cur.close();
		return threads;
	}

	/**
	 * Because the query is DISTINCT, an _id shared by several threads, such as -1, appears only
	 * once in the list.
	 */
	public ArrayList<Long> queryThreadIds()
	{
		String[] ids = {
			ThreadColumns.ID
		};

		Cursor cur = query(this.getReadableDatabase(), Tables.THREAD, ids, null, null, null, null);
		ArrayList<Long> thIds = new ArrayList<Long>();
		if(cur.moveToFirst())
		{
			thIds.add(cur.getLong(0));

			while(cur.moveToNext())
			{
				thIds.add(cur.getLong(0));				
			}
		}
		cur.close();
		return thIds;
	}

	/**
	 * Returns the first thread with that _id, or null. When several threads share the id, no order
	 * clause decides which one comes first.
	 */
	public Thread getThreadById(long nID)
	{
		String where = Columns.ID + " = " + nID;
		Cursor cur = query(this.getReadableDatabase(), Tables.THREAD, threadAllColumns, where, null, null, null);

		Thread th = null;
		if(cur.moveToFirst()) 
		{
			th = genThread(cur);
		}

		cur.close();

		return th;
	}

	/**
	 * client_id is the primary key, so at most one thread matches.
	 */
	public Thread queryThreadByClientId(long clientId)
	{
		String where = ThreadColumns.CLIENT_ID + " = " + clientId;
		Cursor cur = query(this.getReadableDatabase(), Tables.THREAD, threadAllColumns, where, null, null, null);

		Thread th = null;
		if(cur.moveToFirst()) 
		{
			th = genThread(cur);
		}
		cur.close();

		return th;
	}

	// 1:1 대화방 (참여자가 2명인 thread) 중 userid 가 참여한 thread id
	public long queryThreadIdByUserid(String userid)
	{
		// Joins the user's own membership rows to subquery a on thread id, keeping only two-member
		// threads where this user is a member.
		String whereClause = TalkJoinUserColumns.USERID  + " = " + "'" + escapeSql(userid) + "'" + " and " +
				TalkJoinUserColumns.CONCRETE_THREAD_ID  + " = a." + TalkJoinUserColumns.THREAD_ID;

		// Subquery a lists thread ids that have exactly two membership rows. For example, if
		// thread 9 holds me and u1 and thread 10 holds me, u1 and u2, only 9 is in a, and a lookup
		// of u1 returns 9. Rows are grouped by thread_id only, so all rows with the same thread
		// id, -1 included, count as one group.
		String pairThreadIds = "(select " + TalkJoinUserColumns.THREAD_ID + ", count(*) as cnt" + " from " + 
				Tables.TALK_JOIN_USER + " group by " + TalkJoinUserColumns.THREAD_ID + " having cnt = 2" + ")"  + " a";

		Cursor cur = query(this.getReadableDatabase(), Tables.TALK_JOIN_USER + ", " + pairThreadIds,
				new String[]{
				TalkJoinUserColumns.CONCRETE_THREAD_ID,
				}, whereClause, null, null, null);

		// -1 when no such thread exists. If several match, the first row the cursor returns wins.
		long threadId = -1;
		if(cur.moveToFirst())
			threadId = cur.getLong(0);
		cur.close();
		return threadId;
	}

	/**
	 * Same search keyed by client thread id. Rows still holding the default -1 form one group and
	 * match only when exactly two such rows exist.
	 */
	public long queryClientThreadIdByUserid(String userid)
	{
		String whereClause = TalkJoinUserColumns.USERID  + " = " + "'" + escapeSql(userid) + "'" + " and " +
				TalkJoinUserColumns.CONCRETE_CLIENT_THREAD_ID  + " = a." + TalkJoinUserColumns.CLIENT_THREAD_ID;

		String pairClientThreadIds = "(select " + TalkJoinUserColumns.CLIENT_THREAD_ID + ", count(*) as cnt" + " from " + 
				Tables.TALK_JOIN_USER + " group by " + TalkJoinUserColumns.CLIENT_THREAD_ID + " having cnt = 2" + ")"  + " a";

		Cursor cur = query(this.getReadableDatabase(), Tables.TALK_JOIN_USER + ", " + pairClientThreadIds,
				new String[]{
				TalkJoinUserColumns.CONCRETE_CLIENT_THREAD_ID,
				}, whereClause, null, null, null);

		long threadId = -1;
		if(cur.moveToFirst())
			threadId = cur.getLong(0);
		cur.close();
		return threadId;
	}

	// -------------------- Talk ----------------------------------


	ContentValues makeContentValues(Talk tk)
	{
		// id, name, nickname and joined are never written: SQLite assigns _id, and the names live
		// in users.
		ContentValues cv = new ContentValues();

		if (tk.serverId != null)
			cv.put(TalkColumns.SERVER_ID, tk.serverId);
		if (tk.body != null)
			cv.put(TalkColumns.BODY, tk.body);
		if (tk.strId != null)
			cv.put(TalkColumns.STR_ID, tk.strId);
		if (tk.date != null)
			cv.put(TalkColumns.DATE, tk.date);
		if (tk.nonReadCnt != null)
			cv.put(TalkColumns.NON_READ_CNT, tk.nonReadCnt);
		if (tk.type != null)
			cv.put(TalkColumns.TYPE, tk.type);
		if (tk.mode != null)
			cv.put(TalkColumns.MODE, tk.mode);
		if (tk.path != null)
			cv.put(TalkColumns.PATH, tk.path);
		if (tk.status != null)
			cv.put(TalkColumns.STATUS, tk.status);
		if (tk.threadId != null)
			cv.put(TalkColumns.THREAD_ID, tk.threadId);
		if (tk.clientThreadId != null)
			cv.put(TalkColumns.CLIENT_THREAD_ID, tk.clientThreadId);

		return cv;
	}

	/**
	 * Returns the new talk _id, or -1.
	 */
	public long insertTalk(Talk tk)
	{
		return insert(this.getWritableDatabase(), Tables.TALK, makeContentValues(tk));
	}
	
	/**
	 * Stores a text talk in MODE_SYSTEM with a fixed literal as its sender id, in both thread
	 * columns. Queries that inner join users on str_id return it only when users holds that id;
	 * the talk lists use a left join instead.
	 */
	public void insertSystemMsg(String body, long threadId, long client_thread_id, long date)
	{
		Talk tk = new Talk();
		tk.body = body;
		tk.strId = "soco";
		tk.date = date;
		tk.type = Talk.TYPE_TEXT;
		tk.mode = Talk.MODE_SYSTEM;
		tk.threadId = threadId;
		tk.clientThreadId = client_thread_id;
		insertTalk(tk);
	}

	/**
	 * Same as above, with the current time in milliseconds as the date.
	 */
	public void insertSystemMsg(String body, long threadId, long client_thread_id)
	{
		Talk tk = new Talk();
		tk.body = body;
		tk.strId = "soco";
		tk.date = System.currentTimeMillis();
		tk.type = Talk.TYPE_TEXT;
		tk.mode = Talk.MODE_SYSTEM;
		tk.threadId = threadId;
		tk.clientThreadId = client_thread_id;
		insertTalk(tk);
	}

	/**
	 * -1 is rejected before any SQL runs and reported as false.
	 */
	public boolean updateTalk(Talk tk, long nID)
	{
		boolean bRet = false;
		if(nID == -1)
		{
			return bRet;
		}

		ContentValues cv = makeContentValues(tk);
		String whereClause = Columns.ID + " = " + nID;
		long count = update(this.getWritableDatabase(), Tables.TALK, cv, whereClause);

		bRet = (count > 0);
		return bRet;
	}

	/**
	 * Sets thread_id on every talk of a local thread, found by its client thread id; the method
	 * below does the reverse.
	 */
	public boolean updateTalkThreadIdByClientThreadId(long threadId, long clientThreadId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkColumns.THREAD_ID, threadId);
		String whereClause = TalkColumns.CLIENT_THREAD_ID + " = " + clientThreadId;
		long count = update(this.getWritableDatabase(), Tables.TALK, cv, whereClause);
		return (count > 0);
	}

	public boolean updateTalkClientThreadIdByThreadId(long clientThreadId, long threadId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkColumns.CLIENT_THREAD_ID, clientThreadId);
		String whereClause = TalkColumns.THREAD_ID + " = " + threadId;
		long count = update(this.getWritableDatabase(), Tables.TALK, cv, whereClause);

		return (count > 0);
	}

	/**
	 * Re-points all talks from the old sender id to the new one.
	 */
	public boolean updateTalkUseridByUserid(String userid, String old_userid)
	{
		ContentValues cv = new ContentValues();
		cv.put(TalkColumns.STR_ID, userid);
		String whereClause = TalkColumns.STR_ID + " = '" + escapeSql(old_userid) + "'";
		return (update(this.getWritableDatabase(), Tables.TALK, cv, whereClause) > 0);
	}

	// KOR 로 시작하는 아이디를 소문자로 바꾼다. 이미 같은 값이 있으면 지운다.
	public void updateUseridToLowerForKOR()
	{
		this.getWritableDatabase().execSQL("pragma case_sensitive_like=true");

		// talk_join_user 테이블 
		Cursor joinCur = query(this.getReadableDatabase(), Tables.TALK_JOIN_USER, new String[]{
			TalkJoinUserColumns.USERID}, 
			TalkJoinUserColumns.USERID + " like \'KOR%%\'",null,null,null);
		// Each table is handled the same way: select the matching ids, then lower-case each one
		// with a separate update.
		if(joinCur.moveToFirst()) {
			do{
				String userid = joinCur.getString(0);
				Log.d("SmartPortal", "updateUseridToLowerForKOR, talk_join_user userid:" + userid);

				ContentValues cv = new ContentValues();
				// For example, KOR123 becomes kor123.
				cv.put(TalkJoinUserColumns.USERID, userid.toLowerCase(Locale.KOREAN));
				String whereClause = TalkJoinUserColumns.USERID + " = '" + escapeSql(userid) + "'";

				// If the lower-case value violates a uniqueness constraint, the exception is
				// caught and the upper-case row is deleted instead, so the row already holding the
				// lower-case value stays.
				try{
					update(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv, whereClause);
				}catch (SQLiteConstraintException e) {
					delete(this.getWritableDatabase(), Tables.TALK_JOIN_USER, whereClause);
				}

			}while(joinCur.moveToNext());
		}
		joinCur.close();

		// users 테이블 
		Cursor userCur = query(this.getReadableDatabase(), Tables.USERS, new String[]{
			UsersColumns.USERID}, 
			UsersColumns.USERID + " like \'KOR%%\'",null,null,null);
		if(userCur.moveToFirst()) {
			do{
				String userid = userCur.getString(0);
				Log.d("SmartPortal", "updateUseridToLowerForKOR, users userid:" + userid);

				ContentValues cv = new ContentValues();
				cv.put(UsersColumns.USERID, userid.toLowerCase(Locale.KOREAN));
				String whereClause = UsersColumns.USERID + " = '" + escapeSql(userid) + "'";

				try{
					update(this.getWritableDatabase(), Tables.USERS, cv, whereClause);
				}catch (SQLiteConstraintException e) {
					delete(this.getWritableDatabase(), Tables.USERS, whereClause);
				}

			}while(userCur.moveToNext());
		}
		userCur.close();

		// Same for siteid; a conflict here deletes every users row that has the upper-case siteid.
		Cursor siteCur = query(this.getReadableDatabase(), Tables.USERS, new String[]{
			UsersColumns.SITEID}, 
			UsersColumns.SITEID + " like \'KOR%%\'",null,null,null);
		if(siteCur.moveToFirst()) {
			do{
				String siteid = siteCur.getString(0);
				Log.d("SmartPortal", "updateUseridToLowerForKOR, users siteid:" + siteid);

				ContentValues cv = new ContentValues();
				cv.put(UsersColumns.SITEID, siteid.toLowerCase(Locale.KOREAN));
				String whereClause = UsersColumns.SITEID + " = '" + escapeSql(siteid) + "'";

				try{
					update(this.getWritableDatabase(), Tables.USERS, cv, whereClause);
				}catch (SQLiteConstraintException e) {
					delete(this.getWritableDatabase(), Tables.USERS, whereClause);
				}

			}while(siteCur.moveToNext());
		}
		siteCur.close();

		// talk 테이블
		Cursor talkCur = query(this.getReadableDatabase(), Tables.TALK, new String[]{
			TalkColumns.STR_ID}, 
			TalkColumns.STR_ID + " like \'KOR%%\'",null,null,null);
		// talk declares no unique constraint on str_id, so rows holding the same sender id are
		// each lowered in turn.
		if(talkCur.moveToFirst()) {
			do{
				String userid = talkCur.getString(0);
				Log.d("SmartPortal", "updateUseridToLowerForKOR, talk userid:" + userid);

				ContentValues cv = new ContentValues();
				cv.put(TalkColumns.STR_ID, userid.toLowerCase(Locale.KOREAN));
				String whereClause = TalkColumns.STR_ID + " = '" + escapeSql(userid) + "'";

				try{
					update(this.getWritableDatabase(), Tables.TALK, cv, whereClause);
				}catch (SQLiteConstraintException e) {
					delete(this.getWritableDatabase(), Tables.TALK, whereClause);
				}
			}while(talkCur.moveToNext());
		}
		talkCur.close();
	}

	/**
	 * Writes the non-null fields of tk into every talk with the given mode.
	 */
	public boolean updateAllTalkWithMode(Talk tk, int mode)
	{
		ContentValues cv = makeContentValues(tk);
		String whereClause = TalkColumns.MODE + " = " + mode;
		long count = update(this.getWritableDatabase(), Tables.TALK, cv, whereClause);
		return (count > 0);
	}

	/**
	 * Matches talks of one local thread, found by client thread id, that are in the given mode and
	 * still have non_read_cnt above zero.
	 */
	public boolean updateInboxTalkWithThreadId(Talk tk, long clientThreadId, int mode)
	{
		ContentValues cv = makeContentValues(tk);
		String whereClause = TalkColumns.CLIENT_THREAD_ID + " = " + clientThreadId + " and "
				+ TalkColumns.MODE + "=" + mode + " and "
				+ TalkColumns.NON_READ_CNT + " > " + "0";

		long count = update(this.getWritableDatabase(), Tables.TALK, cv, whereClause);
		return (count > 0);
	}

	// path 에 문자열 'null' 이 저장된 경우 실제 NULL 로 바꾼다.
	public boolean updateAllTalkWithPathIsNull()
	{
		// Reports true even when no row changed, because a count of 0 also passes.
		ContentValues cv = new ContentValues();
		cv.putNull(TalkColumns.PATH);

		String whereClause = TalkColumns.PATH + " = 'null'";
		long count = update(this.getWritableDatabase(), Tables.TALK, cv, whereClause);
		return (count >= 0);
	}

	public boolean deleteTalksByThreadId(long nID)
	{
		return delete(this.getWritableDatabase(), Tables.TALK, TalkColumns.THREAD_ID + " = " + nID);
	}

	public boolean deleteTalksByClientThreadId(long clientThreadId)
	{
		return delete(this.getWritableDatabase(), Tables.TALK, TalkColumns.CLIENT_THREAD_ID + " = " + clientThreadId);
	}

	public boolean deleteTalksByIds(AbstractCollection<Long> deleteIds)
	{
		String whereClause = "";
		// For ids 4 and 9 the clause becomes _id = 4 OR _id = 9.
		for(Long id : deleteIds)
		{
			whereClause += whereClause.isEmpty() ? "" : " OR ";
			whereClause += TalkColumns.ID + " = " +  id;
		}
		// an empty where clause would delete every talk
		if (whereClause.isEmpty())
		{
			return false;
		}
		return delete(this.getWritableDatabase(), Tables.TALK, whereClause);
	}

	public boolean deleteTalkById(long nID)
	{
		return delete(this.getWritableDatabase(), Tables.TALK, TalkColumns.ID + " = " + nID);
	}

	public boolean deleteTalkByServerIdAndThreadId(long nServerId, long nThread)
	{
		return delete(this.getWritableDatabase(), Tables.TALK, TalkColumns.SERVER_ID + " = " + nServerId + " and " + TalkColumns.THREAD_ID + " = " + nThread);
	}

	public boolean deleteTalkByImgPath(String strPath)
	{
		return delete(this.getWritableDatabase(), Tables.TALK, TalkColumns.PATH + " = " + "'" + escapeSql(strPath) + "'");
	}

	/**
	 * One UPDATE lowers non_read_cnt by one on talks of the thread whose server_id lies between
	 * firstOid and lastOid inclusive, whose count is still above zero, and which were not sent by
	 * myId. For example, with 10 and 12, a talk with server_id 11 and count 2 drops to 1. Always
	 * returns true; SQL errors surface as exceptions.
	 */
	public boolean decreaseTalkNonReadCnt(long firstOid, long lastOid, long threadId, String myId, boolean show_assistant)
	{
		String whereStatement = " where " + TalkColumns.THREAD_ID + " = " + threadId + 
				" and " + TalkColumns.SERVER_ID + " between " + firstOid + " and " + lastOid + 
				" and " + TalkColumns.NON_READ_CNT + " > 0" +
				" and " + TalkColumns.STR_ID + " <> " + "'" + escapeSql(myId) + "'";

		// The non_read_cnt > 0 condition in the where clause keeps the count from going below
		// zero.
		String subStatement = " set " + TalkColumns.NON_READ_CNT + " = " + TalkColumns.NON_READ_CNT + " - 1";
		// With show_assistant, only inbox talks change, and they are also marked STATUS_READ.
		if(show_assistant)
		{
			whereStatement += " and " + TalkColumns.MODE + " = " + Talk.MODE_INBOX;
			subStatement += ", " + TalkColumns.STATUS + " = " + Talk.STATUS_READ;
		}
		this.getWritableDatabase().execSQL("update " + Tables.TALK +
				subStatement +
				whereStatement
				);
		return true;
	}

	/**
	 * Same update with no lower bound on server_id: every qualifying talk up to and including
	 * lastOid is lowered.
	 */
	public boolean decreaseTalkNonReadCnt_new(long firstOid, long lastOid, long threadId, String myId, boolean show_assistant)
	{
		String whereStatement = " where " + TalkColumns.THREAD_ID + " = " + threadId + 
				" and " + TalkColumns.SERVER_ID + " <= " + lastOid + 
				" and " + TalkColumns.NON_READ_CNT + " > 0" +
				" and " + TalkColumns.STR_ID + " <> " + "'" + escapeSql(myId) + "'";

		String subStatement = " set " + TalkColumns.NON_READ_CNT + " = " + TalkColumns.NON_READ_CNT + " - 1";

		if(show_assistant)
		{
			whereStatement += " and " + TalkColumns.MODE + " = " + Talk.MODE_INBOX;
			subStatement += ", " + TalkColumns.STATUS + " = " + Talk.STATUS_READ;
		}

		this.getWritableDatabase().execSQL("update " + Tables.TALK 
				+ subStatement +
				whereStatement
				);

		return true;
	}

	/**
	 * -1 is refused with a RuntimeException before any SQL runs. Only talks whose server_id is
	 * strictly above lowId and whose count is above zero are lowered, whatever their sender or
	 * mode.
	 */
	public boolean decreaseTalkNonReadCntOverLowId(long lowId, long threadId)
	{
		if(lowId == -1)
		{
			throw new RuntimeException("wrong lowId");			
		}

		String whereStatement = " where " + TalkColumns.THREAD_ID + " = " + threadId + " and " + TalkColumns.NON_READ_CNT + " > 0";
		whereStatement +=  " and " + TalkColumns.SERVER_ID + " > " + lowId;

		this.getWritableDatabase().execSQL("update " + Tables.TALK +
				" set " + TalkColumns.NON_READ_CNT + " = " + TalkColumns.NON_READ_CNT + " - 1" +
				whereStatement
				);

		return true;
	}

	/**
	 * Reads talk, users and talk_join_user together. talk_join_user has no condition and no
	 * projected column, so the copies it produces collapse under DISTINCT; when that table has no
	 * rows, nothing comes back and the result is null.
	 */
	public Talk queryTalkById(long nID)
	{
		String where =  TalkColumns.CONCRETE_ID + " = " + nID  + " and " +
				TalkColumns.CONCRETE_STR_ID + " = " + UsersColumns.CONCRETE_USERID;

		Cursor cur = query(this.getReadableDatabase(), Tables.TALK + ", " + Tables.USERS + ", " + Tables.TALK_JOIN_USER, talkAllColumns, where, null, null, null);
		Talk tk = null;
		if(cur.moveToFirst())
			tk = genTalk(cur);
		cur.close();

		return tk;
	}

	/**
	 * Returns talks whose thread_id is -1 and whose sender has a users row. The caller owns the
	 * cursor and must close it.
	 */
	public Cursor queryTalksByLast()
	{		
		return query(this.getReadableDatabase(), Tables.TALK + ", " + Tables.USERS, talkAllColumns,
				TalkColumns.THREAD_ID + " = -1 and "
						+ TalkColumns.CONCRETE_STR_ID + " = "
						+ UsersColumns.CONCRETE_USERID,
				null, null, null);
	}

	// A room's talks with their senders' names; system messages have no users row and keep theirs.
	static final String TALK_LEFT_JOIN_USERS = Tables.TALK + " left join " + Tables.USERS + " on "
			+ TalkColumns.CONCRETE_STR_ID + " = " + UsersColumns.CONCRETE_USERID;

	// lastId 가 -1 이 아니면 마지막 lastId 개만 가져온다.
	public Cursor queryTalksByThreadId(long nThread, long lastId)
	{
		String where = TalkColumns.THREAD_ID + " = " + nThread;

		String limit = "";
		if(lastId != -1)
		{
			// The count runs over the same left join and where clause as the main query, so the
			// offset lines up with its rows.
			Cursor c = query(this.getReadableDatabase(), TALK_LEFT_JOIN_USERS, new String[]{"count(1)"},
					where, null, null, null);
			if(c.moveToFirst())
			{
				// offset skips the older rows. For 120 talks and lastId 50 the limit becomes 70,
				// 50, the newest 50 by date; with 50 or fewer talks the limit stays empty and all
				// are returned.
				long offset = c.getInt(0) - lastId;
				if(offset > 0)
				{
					limit = offset + ", " + lastId;
				}
			}
			c.close();
		}

		// Ordered by talk date, oldest first. The caller owns the returned cursor and must close
		// it.
		return query(this.getReadableDatabase(), TALK_LEFT_JOIN_USERS, talkAllColumns, where, null, TalkColumns.DATE, limit);
	}

	/**
	 * Among talks of the thread with server_id above nServerId and a users row for the sender,
	 * returns the one with the highest server_id, or null.
	 */
	public Talk queryLastTalkByThreadIdAndServerId(long nThread, long nServerId)
	{
		String where = TalkColumns.THREAD_ID + " = " + nThread + " and "
				+ TalkColumns.SERVER_ID + " > " + nServerId + " and "
				+ TalkColumns.CONCRETE_STR_ID + " = "
				+ UsersColumns.CONCRETE_USERID;

		Cursor cur = query(this.getReadableDatabase(), Tables.TALK + ", " + Tables.USERS, 
				talkAllColumns,
				where,
				null,
				TalkColumns.SERVER_ID + " desc",
				"1");

		Talk tk = null;
		if(cur.moveToFirst())
			tk = genTalk(cur);
		cur.close();

		return tk;
	}

	// lastId 가 -1 이 아니면 마지막 lastId 개만 가져온다.
	public Cursor queryTalksByClientThreadId(long client_thread_id, long lastId)
	{

		// Same as queryTalksByThreadId, keyed by client thread id.
		String where = TalkColumns.CLIENT_THREAD_ID + " = " + client_thread_id;

		String limit = "";
		if(lastId != -1)
		{
			Cursor c = query(this.getReadableDatabase(), TALK_LEFT_JOIN_USERS, new String[]{"count(1)"},
					where, null, null, null);
			if(c.moveToFirst())
			{
				long offset = c.getInt(0) - lastId;
				if(offset > 0)
				{
					limit = offset + ", " + lastId;
				}
			}
			c.close();
		}

		return query(this.getReadableDatabase(), TALK_LEFT_JOIN_USERS, talkAllColumns, where, null, TalkColumns.DATE, limit);
	}

	// Joins the first column (or column 1 when non empty and keyIndex > 1) with the delimiter,
	// skipping rows whose key column (keyIndex) was already used.
	String queryJoinedColumn(int keyIndex, String delimeter,
			String[] columns, String whereClause,
			String group, String order, String limit)
	{
		// Always reads users and talk_join_user together, so the caller's where clause has to
		// supply the join on userid.
		Cursor cur = query(this.getReadableDatabase(), Tables.USERS + ", " + Tables.TALK_JOIN_USER, columns, whereClause, group, order, limit);
		StringBuilder joined = new StringBuilder();
		ArrayList<String> keys = new ArrayList<String>();
		if(cur.moveToFirst())
		{
			do
			{	
				// Rows whose first column is null or empty are skipped before anything else is
				// read.
				String value = cur.getString(0);
				if(value == null || value.isEmpty())
				{
					continue;
				}
				String nick = "";
				// Column 1 is read only when keyIndex is above 1. With keyIndex 0, nick stays
				// empty and the trimmed first column is used.
				if(keyIndex > 1)
				{
					nick = cur.getString(1);
				}
				String trimmed = value.trim();
				String key = cur.getString(keyIndex);
				if(trimmed.isEmpty() || key.isEmpty())
				{
					continue;
				}

				// A key already used, such as a user with two membership rows, adds nothing more.
				if(keys.contains(key))
				{
					continue;
				}
				// The delimiter goes before every entry except the first.
				if(keys.size() > 0)
				{
					joined.append(delimeter);
				}

				// Example with keyIndex 2: rows for a (name Alpha with a trailing space, no custom
				// nick), b (name Beta, custom nick Bee) and a again give Alpha,Bee.
				if(nick == null || nick.isEmpty())
				{
					nick = trimmed;
				}

				joined.append(nick);
				keys.add(key);
			}while(cur.moveToNext());

		}

		cur.close();
		return joined.toString();
	}

	// 쓰레드 이름을 위해서 사용한다.
	public String queryJoinedName(long threadId, long clientThreadId, String myUserid)
	{
		// Participants are matched by the server thread id or by the local client thread id, so a
		// thread that has not yet been given a server id still gets a name; such threads all carry
		// server id -1, so they are matched by the client thread id alone. The current user is
		// left out of the name.
		String joinSyntax = TalkJoinUserColumns.CONCRETE_THREAD_ID  + " = " + threadId + " and " +
				TalkJoinUserColumns.CONCRETE_THREAD_ID  + " <> -1 or " +
				TalkJoinUserColumns.CONCRETE_CLIENT_THREAD_ID  +  " = " + clientThreadId;
		// The parentheses matter. and binds tighter than or, so without them the userid join and
		// the exclusion of myUserid would apply only to the client thread branch.
		String whereClause = "(" + joinSyntax + ") and " +
				TalkJoinUserColumns.CONCRETE_USERID + " = " + UsersColumns.CONCRETE_USERID + 
				" and " + TalkJoinUserColumns.CONCRETE_USERID + " <> " + "'" + escapeSql(myUserid) + "'";

		// keyIndex 2 dedupes by userid and shows custom_nick when set, otherwise the trimmed name,
		// joined with commas.
		return queryJoinedColumn(2, ",", new String[]{
			UsersColumns.NAME,
			UsersColumns.CUSTOM_NICK,
			UsersColumns.CONCRETE_USERID,
		}, whereClause, null, null, null);
	}

	/**
	 * Same name list, matched by server thread id only.
	 */
	public String queryJoinedName(long nThread, String myUserid)
	{
		String whereClause = TalkJoinUserColumns.CONCRETE_THREAD_ID + " = " + nThread +
				" and " + TalkJoinUserColumns.CONCRETE_USERID + " = " + UsersColumns.CONCRETE_USERID + 
				" and " + TalkJoinUserColumns.CONCRETE_USERID + " <> " + "'" + escapeSql(myUserid) + "'";

		return queryJoinedColumn(2, ",", new String[]{
			UsersColumns.NAME,
			UsersColumns.CUSTOM_NICK,
			UsersColumns.CONCRETE_USERID,
		}, whereClause, null, null, null);
	}

	// "|" 로 구분된 참여자 userid 목록
	public String queryJoinedUserid(long nThread)
	{
		// keyIndex 0 makes the userid both the value and the key, so members a and b give a|b. The
		// join leaves out members without a users row.
		String whereClause = TalkJoinUserColumns.CONCRETE_THREAD_ID + " = " + nThread + " and " +
				TalkJoinUserColumns.CONCRETE_USERID + " = " + UsersColumns.CONCRETE_USERID;
		return queryJoinedColumn(0, "|", new String[]{
			UsersColumns.CONCRETE_USERID,
		}, whereClause, null, null, null);
	}

	// 시스템 메세지를 제외한 마지막 대화
	public Talk queryTalkWhichLastInserted(long nID)
	{
		// Picks the highest talk._id in the thread that is not MODE_SYSTEM and whose sender has a
		// users row, or null if none. As in queryTalkById, talk_join_user in the table list adds
		// no condition.
		String where =  TalkColumns.CONCRETE_THREAD_ID + " = " + nID  + " and " +
				TalkColumns.CONCRETE_STR_ID + " = " + UsersColumns.CONCRETE_USERID + " and " +
				TalkColumns.CONCRETE_MODE + " <> " + Talk.MODE_SYSTEM;

		Cursor cur = query(this.getReadableDatabase(), Tables.TALK + ", " + Tables.USERS + ", " + Tables.TALK_JOIN_USER, talkAllColumns,  where,
				null, 
				Tables.TALK + "." + TalkColumns.ID + " DESC", 
				"1");
		Talk tk = null;
		if(cur.moveToFirst())
			tk = genTalk(cur);
		cur.close();

		return tk;
	}

	/**
	 * Counts rows, not the sum of their counts: three unread inbox talks with status 0 give 3,
	 * whatever their non_read_cnt values. queryNonReadCnt does the same across all threads.
	 */
	private int queryNonReadCntByThreadId(long threadId)
	{
		String whereClause = TalkColumns.THREAD_ID + " = " + threadId +
				" and " + TalkColumns.MODE + " = " + Talk.MODE_INBOX +
				" and " + TalkColumns.NON_READ_CNT + " > " + "0"
				+ " and " + TalkColumns.STATUS + " = 0";
		Cursor cur = query(this.getReadableDatabase(), Tables.TALK, new String[]{
			"count(" + TalkColumns.NON_READ_CNT + ") as cnt"
		},
		whereClause, null, null, null);

		if(cur == null)
			return 0;

		int cnt = 0;
		if(cur.moveToFirst())
			cnt = cur.getInt(0);
		cur.close();
		return cnt;
	}

	public int queryNonReadCnt()
	{
		String whereClause = TalkColumns.MODE + " = " + Talk.MODE_INBOX +
				" and " + TalkColumns.NON_READ_CNT + " > " + "0"
				+ " and " + TalkColumns.STATUS + " = 0";
		String sql = "count(" + TalkColumns.NON_READ_CNT + ") as cnt";
		Cursor cur = query(this.getReadableDatabase(), Tables.TALK, new String[]{
			sql
		},
		whereClause, null, null, null);		
		if(cur == null)
			return 0;

		int cnt = 0;
		if(cur.moveToFirst())
			cnt = cur.getInt(0);
		cur.close();
		return cnt;
	}

	// 오래된 이미지 정리에서 사용
	public Cursor queryImagesAtOlder(long nTargetTime)
	{
		// DISTINCT returns each stored path once, even when several talks share it. The caller
		// closes the cursor.
		String whereClause = TalkColumns.PATH + " is not null and " + TalkColumns.PATH + " <> '' and " + 
				TalkColumns.DATE + " < " + nTargetTime;
		return query(this.getReadableDatabase(), Tables.TALK, new String[]{TalkColumns.PATH}, whereClause, null, null, null);
	}

	/**
	 * Inside this class the name Thread means this nested type, not java.lang.Thread. Fields are
	 * boxed so makeContentValues can skip unset ones. names, nonReadCnt and users are not thread
	 * columns; queryThreads fills them.
	 */
	public static class Thread implements Parcelable
	{
		public Long id;
		public Long clientId;	// 클라이언트 아이디
		public Long date;
		public String names;
		public String last;
		public Integer nonReadCnt;
		public ArrayList<User> users;
		public Integer isGroup;	// 0 : 1:1 대화, 1: group 대화
		public String recentTalk;
		public Integer notify; // 0: off, 1: on

		public Thread()
		{
		}

		/**
		 * Fields must be read in exactly the order writeToParcel writes them; readValue keeps null
		 * for the boxed fields.
		 */
		public Thread(Parcel in)
		{
			ClassLoader lloader = Long.class.getClassLoader();
			ClassLoader loader = Integer.class.getClassLoader();
			clientId = (Long) in.readValue(lloader);
			id = (Long) in.readValue(lloader);
			date = (Long) in.readValue(lloader);
			names = in.readString();
			last = in.readString();
			nonReadCnt = (Integer) in.readValue(loader);
			// A null users list written by writeTypedList comes back as null here.
			users = in.createTypedArrayList(User.CREATOR);
			isGroup = (Integer) in.readValue(loader);
			recentTalk = in.readString();
			notify = (Integer) in.readValue(loader);
		}

		public static final Parcelable.Creator<Thread> CREATOR = new Parcelable.Creator<Thread>()
		{
			@Override
			public Thread createFromParcel(Parcel in)
			{
				return new Thread(in);
			}

			@Override
			public Thread[] newArray(int size)
			{
				return new Thread[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{ 
			out.writeValue(clientId);
			out.writeValue(id);
			out.writeValue(date);
			out.writeString(names);
			out.writeString(last);
			out.writeValue(nonReadCnt);
			out.writeTypedList(users);
			out.writeValue(isGroup);
			out.writeString(recentTalk);
			out.writeValue(notify);
		}
	}

	/**
	 * Boxed fields let makeContentValues(Talk) write only what was set.
	 */
	public static class Talk implements Parcelable
	{
		public Long id;
		public Long serverId;
		public String strId;
		public Long date;
		public String name;
		public String nickname;
		public String body;
		public Integer nonReadCnt;
		public Integer type;
		public Integer mode;
		public String path;
		public Integer status;
		public Integer joined;
		public Long threadId;
		public Long clientThreadId;

		/**
		 * Values of talk.mode. queryTalkWhichLastInserted excludes MODE_SYSTEM, and the unread
		 * counts use only MODE_INBOX.
		 */
		public static final int MODE_INBOX = 1;	// INBOX or OUTBOX or SYSTEM
		public static final int MODE_OUTBOX = 2;
		public static final int MODE_SYSTEM = 3;

		// type names
		public static final int TYPE_TEXT = 1;
		public static final int TYPE_EMO = 2;
		public static final int TYPE_IMAGE = 3;
		public static final int TYPE_VIDEO = 4;

		/**
		 * Values of talk.status. The unread counts take only status 0, and the non-read decrements
		 * can set STATUS_READ.
		 */
		public static final int STATUS_NONE = 0; // talk 디폴트값
		public static final int STATUS_COMPLETE = 1;
		public static final int STATUS_PENDING = 2;
		public static final int STATUS_FAILED = 3;
		public static final int STATUS_READ = 4;

		/**
		 * Same numbers as TALK_JOIN_TYPE_*.
		 */
		public static final int ROLE_NORMAL = 0;
		public static final int ROLE_CREATOR = 1;
		public static final int ROLE_LEADER = 2;

		public Talk()
		{ 
		}

		/**
		 * Order matches writeToParcel, including body before strId.
		 */
		public Talk(Parcel in)
		{
			ClassLoader loader = Integer.class.getClassLoader();
			ClassLoader lloader = Long.class.getClassLoader();
			id = (Long) in.readValue(lloader);
			serverId = (Long) in.readValue(lloader);
			body = in.readString();
			strId = in.readString();
			name = in.readString();
			nickname = in.readString();
			date = (Long) in.readValue(lloader);
			nonReadCnt = (Integer) in.readValue(loader);
			type = (Integer) in.readValue(loader);
			mode = (Integer) in.readValue(loader);
			path = in.readString();
			status = (Integer) in.readValue(loader);
			joined = (Integer) in.readValue(loader);
			threadId = (Long) in.readValue(lloader);
			clientThreadId = (Long) in.readValue(lloader);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeValue(id);
			out.writeValue(serverId);
			out.writeString(body);
			out.writeString(strId);
			out.writeString(name);
			out.writeString(nickname);
			out.writeValue(date);
			out.writeValue(nonReadCnt);
			out.writeValue(type);
			out.writeValue(mode);
			out.writeString(path);
			out.writeValue(status);
			out.writeValue(joined);
			out.writeValue(threadId);
			out.writeValue(clientThreadId);
		}

		public static final Parcelable.Creator<Talk> CREATOR = new Parcelable.Creator<Talk>()
		{
			@Override
			public Talk createFromParcel(Parcel in)
			{
				return new Talk(in);
			}

			@Override
			public Talk[] newArray(int size)
			{
				return new Talk[size];
			}
		};
	}

	/**
	 * Boxed fields let makeContentValues(User) write only what was set; only participant queries
	 * fill chatType.
	 */
	public static class User implements Parcelable
	{
		public Long id;
		public String userid;
		public String siteid;
		public String phone;
		public String name;
		public String nickname;
		public String customNick;
		public String profilePhoto;
		public String profileText;
		public Integer type;
		public Integer favorite;	// 0: default, 1: favorite
		public Integer block;	// 0: default, 1: 목록에서 숨김, 2: 차단
		public Integer frAddr;
		public Integer chatType;
		public Integer installed;
		public Integer invited;

		/**
		 * Not parcelled, so a User rebuilt from a Parcel always has checked true.
		 */
		public boolean checked = true;

		public User()
		{
		}

		/**
		 * Reads fields in the order writeToParcel writes them, with chatType between frAddr and
		 * installed.
		 */
		public User(Parcel in)
		{
			ClassLoader loader = Integer.class.getClassLoader();

			id = (Long) in.readValue(Long.class.getClassLoader());
			userid = in.readString();
			siteid = in.readString();
			phone = in.readString();
			name = in.readString();
			nickname = in.readString();
			customNick = in.readString();
			profilePhoto = in.readString();
			profileText = in.readString();
			type = (Integer) in.readValue(loader);
			favorite = (Integer) in.readValue(loader);
			block = (Integer) in.readValue(loader);
			frAddr = (Integer) in.readValue(loader);
			chatType = (Integer) in.readValue(loader);
			installed = (Integer) in.readValue(loader);
			invited = (Integer) in.readValue(loader);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeValue(id);
			out.writeString(userid);
			out.writeString(siteid);
			out.writeString(phone);
			out.writeString(name);
			out.writeString(nickname);
			out.writeString(customNick);
			out.writeString(profilePhoto);
			out.writeString(profileText);
			out.writeValue(type);
			out.writeValue(favorite);
			out.writeValue(block);
			out.writeValue(frAddr);
			out.writeValue(chatType);
			out.writeValue(installed);
			out.writeValue(invited);
		}

		/**
		 * Returns custom_nick when it is non-empty, otherwise name, which may be null.
		 */
		public String getName(){
			if(customNick != null && !customNick.isEmpty()) {
				return customNick;
			} else {
				return name;
			}
		}

		/**
		 * phone is preferred. userid is used only when phone is null; an empty phone is still
		 * passed on.
		 */
		public String getURL(){
			String key = this.phone;
			if (key == null) {
				key = this.userid;
			}
			return Link.getURL(key);
		}

		public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
		{
			@Override
			public User createFromParcel(Parcel in)
			{
				return new User(in);
			}

			@Override
			public User[] newArray(int size)
			{
				return new User[size];
			}
		};
	}

	// -------------------- User ----------------------------------

	ContentValues makeContentValues(User user)
	{
		// id and chatType are never written.
		ContentValues cv = new ContentValues();

		if (user.userid != null)
			cv.put(UsersColumns.USERID, user.userid);
		if (user.siteid != null)
			cv.put(UsersColumns.SITEID, user.siteid);
		if (user.phone != null)
			cv.put(UsersColumns.PHONE, user.phone);
		if (user.name != null)
			cv.put(UsersColumns.NAME, user.name);
		if (user.nickname != null)
			cv.put(UsersColumns.NICKNAME, user.nickname);
		if (user.customNick != null)
			cv.put(UsersColumns.CUSTOM_NICK, user.customNick);
		if (user.profilePhoto != null)
			cv.put(UsersColumns.PROFILE_PHOTO, user.profilePhoto);
		if (user.profileText != null)
			cv.put(UsersColumns.PROFILE_TEXT, user.profileText);
		if (user.type != null)
			cv.put(UsersColumns.TYPE, user.type);
		if (user.favorite != null)
			cv.put(UsersColumns.FAVORITE, user.favorite);
		if (user.block != null)
			cv.put(UsersColumns.BLOCK, user.block);
		if (user.frAddr != null)
			cv.put(UsersColumns.FR_ADDR, user.frAddr);
		if (user.installed != null)
			cv.put(UsersColumns.INSTALLED, user.installed);
		if (user.invited != null)
			cv.put(UsersColumns.INVITED, user.invited);

		return cv;
	}

	// favorite, talk, member, recommend 순서의 목록. 없으면 null
	public ArrayList<ArrayList<User>> queryRecommendees(){
		// Builds the list section by section with add(index, ...). The indices must be added in
		// ascending order 0 to 3, because ArrayList.add at an index past the current size throws.
		// Each section is sorted by name.
		ArrayList<ArrayList<User>> retUsers = new ArrayList<ArrayList<User>>();
		Cursor favorite = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.FAVORITE + " = 1"
				+ " and " + UsersColumns.TYPE + " <> " + USER_TYPE_MEMBER,
				null, 
				UsersColumns.NAME, 
				null);
		if(favorite.moveToFirst()) {
			ArrayList<User> u = new ArrayList<User>();
			do {
				u.add(genUser(favorite));
			} while (favorite.moveToNext()); 
			// An empty section is stored as null, not as an empty list.
			retUsers.add(USER_SEC_FAVORITE_IDX, u);
		} else {
			retUsers.add(USER_SEC_FAVORITE_IDX, null);
		}
		favorite.close();

		// A favorite talk friend appears both in this section and in the favorite one.
		Cursor talks = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.TYPE + " = " + USER_TYPE_TALK, null, 
				UsersColumns.NAME, 
				null
		);
		if(talks.moveToFirst()) {
			ArrayList<User> t = new ArrayList<User>();
			do {
				t.add(genUser(talks));
			} while (talks.moveToNext()); 
			retUsers.add(USER_SEC_TALK_IDX, t);
		} else {
			retUsers.add(USER_SEC_TALK_IDX, null);
		}
		talks.close();

		// Lists only members whose fr_addr is 0; this method does not list members with fr_addr 1.
		Cursor member = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.TYPE + " = " + USER_TYPE_MEMBER + " and " + 
				UsersColumns.FR_ADDR + " = 0", null, 
				UsersColumns.NAME, 
				null
		);
		if(member.moveToFirst()) {
			ArrayList<User> t = new ArrayList<User>();
			do {
				t.add(genUser(member));
			} while (member.moveToNext()); 
			retUsers.add(USER_SEC_MEMBER_IDX, t);
		} else {
			retUsers.add(USER_SEC_MEMBER_IDX, null);
		}
		member.close();

		Cursor recom = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.TYPE + " = " + USER_TYPE_RECOM,null,
				UsersColumns.NAME, 
				null
		);
		if(recom.moveToFirst()) {
			ArrayList<User> t = new ArrayList<User>();
			do {
				t.add(genUser(recom));
			} while (recom.moveToNext());
			retUsers.add(USER_SEC_RECOM_IDX, t);
		} else {
			retUsers.add(USER_SEC_RECOM_IDX, null);
		}
		recom.close();

		return retUsers;
	}

	/**
	 * Two sections: favorite friends at 0 and all friends, favorites included, at 1; each is null
	 * when empty.
	 */
	public ArrayList<ArrayList<User>> queryUsersAsFriend(){
		ArrayList<ArrayList<User>> retUsers = new ArrayList<ArrayList<User>>();
		Cursor favorite = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.FR_ADDR + " = 1" + " and " + 
						UsersColumns.FAVORITE + " = 1", null, 
						UsersColumns.NAME, 
						null);
		if(favorite.moveToFirst()) {
			ArrayList<User> u = new ArrayList<User>();
			do {
				u.add(genUser(favorite));
			} while (favorite.moveToNext()); 
			retUsers.add(USER_SEC_FAVORITE_IDX, u);
		} else {
			retUsers.add(USER_SEC_FAVORITE_IDX, null);
		}
		favorite.close();

		// Uses fr_addr = 1 alone, so favorites repeat in this section.
		Cursor friend = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.FR_ADDR + " = 1",null, 
				UsersColumns.NAME, 
				null);
		if(friend.moveToFirst()) {
			ArrayList<User> u = new ArrayList<User>();
			do {
				u.add(genUser(friend));
			} while (friend.moveToNext()); 
			retUsers.add(USER_SEC_FRIEND_IDX, u);
		} else {
			retUsers.add(USER_SEC_FRIEND_IDX, null);
		}
		friend.close();
		return retUsers;
	}

	/**
	 * Returns only users whose userid begins with 01; 01%% is two wildcards, the same as 01%.
	 */
	public ArrayList<User> queryAllUsersNoCondition(){
		ArrayList<User> tmpUsers = new ArrayList<User>();
		Cursor cur = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.USERID + " like \'01%%\'", null, null, null);
		if(cur.moveToFirst()) {
			do {
				tmpUsers.add(genUser(cur));
			} while (cur.moveToNext()); 
		}
		cur.close();

		return tmpUsers;
	}
	
	// favorite, talk, member, recommend, friend 순서의 목록. 없으면 null
	public ArrayList<ArrayList<User>> queryAllUsers(){
		// Five sections: the four of queryRecommendees, except that favorites here exclude type 0
		// instead of members, plus friend members at index 4.
		ArrayList<ArrayList<User>> retUsers = new ArrayList<ArrayList<User>>();
		Cursor favorite = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.FAVORITE + " = 1" + " and " + 
						UsersColumns.TYPE + " <> " + USER_TYPE_NONE, null, 
						UsersColumns.NAME, 
						null);
		if(favorite.moveToFirst()) {
			ArrayList<User> u = new ArrayList<User>();
			do {
				u.add(genUser(favorite));
			} while (favorite.moveToNext()); 
			retUsers.add(USER_SEC_FAVORITE_IDX, u);
		} else {
			retUsers.add(USER_SEC_FAVORITE_IDX, null);
		}
		favorite.close();

		Cursor talks = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns,
				UsersColumns.TYPE + " = " + USER_TYPE_TALK, null, 
				UsersColumns.NAME, 
				null);
		if(talks.moveToFirst()) {
			ArrayList<User> u = new ArrayList<User>();
			do {
				u.add(genUser(talks));
			} while (talks.moveToNext());
			retUsers.add(USER_SEC_TALK_IDX, u);
		} else {
			retUsers.add(USER_SEC_TALK_IDX, null);
		}
		talks.close();

		Cursor member = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.TYPE + " = " + USER_TYPE_MEMBER + " and " + 
						UsersColumns.FR_ADDR + " = 0", null, 
						UsersColumns.NAME, 
						null);
		if(member.moveToFirst()) {
			ArrayList<User> u = new ArrayList<User>();
			do {
				u.add(genUser(member));
			} while (member.moveToNext()); 
			retUsers.add(USER_SEC_MEMBER_IDX, u);
		} else {
			retUsers.add(USER_SEC_MEMBER_IDX, null);
		}
		member.close();

		Cursor recom = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.TYPE + " = " + USER_TYPE_RECOM, null, 
				UsersColumns.NAME, 
				null
		);
		if(recom.moveToFirst()) {
			ArrayList<User> u = new ArrayList<User>();
			do {
				u.add(genUser(recom));
			} while (recom.moveToNext()); 
			retUsers.add(USER_SEC_RECOM_IDX, u);
		} else {
			retUsers.add(USER_SEC_RECOM_IDX, null);
		}
		recom.close();
		
		// Index 4 has no named constant and must be added last.
		Cursor friend = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, 
				UsersColumns.FR_ADDR + " = 1" + " and " + 
						UsersColumns.TYPE + " = " + USER_TYPE_MEMBER, null, 
						UsersColumns.NAME, 
						null);
		if(friend.moveToFirst()) {
			ArrayList<User> u = new ArrayList<User>();
			do {
				u.add(genUser(friend));
			} while (friend.moveToNext()); 
			retUsers.add(4, u);
		} else {
			retUsers.add(4, null);
		}
		friend.close();
		
		return retUsers;
	}

	// 방 참여자 목록, chat_type 은 talk_join_user 의 type
	public ArrayList<User> getUsersByThreadId(long nThreadID, long client_thread_id){
		// Each returned User carries the member's role in chatType. For thread 12 and client
		// thread 3 the condition reads users.userid = talk_join_user.userid and (thread_id = 12
		// and thread_id <> -1 OR client_thread_id = 3).
		ArrayList<User> tmpUsers = new ArrayList<User>();

		String[] columns = {
			UsersColumns.CONCRETE_ID,
			UsersColumns.CONCRETE_USERID,
			UsersColumns.CONCRETE_SITEID,
			UsersColumns.CONCRETE_PHONE,
			UsersColumns.CONCRETE_NAME,
			UsersColumns.CONCRETE_NICKNAME,
			UsersColumns.CONCRETE_CUSTOM_NICK,
			UsersColumns.CONCRETE_PROFILE_PHOTO,
			UsersColumns.CONCRETE_PROFILE_TEXT,
			UsersColumns.CONCRETE_TYPE,
			UsersColumns.CONCRETE_FAVORITE,
			UsersColumns.CONCRETE_BLOCK,
			UsersColumns.CONCRETE_FR_ADDR,
			UsersColumns.CONCRETE_INSTALLED,
			UsersColumns.CONCRETE_INVITED,
			TalkJoinUserColumns.CONCRETE_TYPE + " as chat_type"
		};

		// When client_thread_id is -1, only the server thread id is matched. Otherwise a server id
		// of -1, which every thread without one carries, is matched by the client thread id alone.
		String whereClause = UsersColumns.CONCRETE_USERID + " = " + TalkJoinUserColumns.CONCRETE_USERID +
				" and (" + TalkJoinUserColumns.THREAD_ID + " = " + nThreadID;
		if(client_thread_id != -1)
		{
			whereClause += " and " + TalkJoinUserColumns.THREAD_ID + " <> -1 OR " + TalkJoinUserColumns.CLIENT_THREAD_ID + " = " + client_thread_id;
		}
		whereClause += ")";

		// chat_type desc lists leaders (2) first, then creators (1), then normal members (0), each
		// group ordered by name.
		Cursor tmpCursor = query(this.getReadableDatabase(), 
				Tables.USERS + "," + Tables.TALK_JOIN_USER,
				columns, 
				whereClause, 
				null, 
				"chat_type desc, " + UsersColumns.NAME, 
				null);
		if(tmpCursor.moveToFirst()){
			do{
				tmpUsers.add(genUser(tmpCursor));
			}while(tmpCursor.moveToNext());
		}
		tmpCursor.close();
		return tmpUsers;
	}

	/**
	 * userid is unique, so inserting a userid already stored fails and returns -1.
	 */
	public long insertUser(User user)
	{
		return this.insert(this.getWritableDatabase(), Tables.USERS, makeContentValues(user));
	}

	public boolean updateUser(User u, long nUserId)
	{
		ContentValues cv = makeContentValues(u);
		String whereClause = UsersColumns.ID + " = " + nUserId;

		return (this.update(this.getWritableDatabase(), Tables.USERS, cv, whereClause) > 0);
	}

	public boolean updateUserByUserid(User u, String userid)
	{
		ContentValues cv = makeContentValues(u);
		String whereClause = UsersColumns.USERID + " = '" + escapeSql(userid) + "'";

		return (this.update(this.getWritableDatabase(), Tables.USERS, cv, whereClause) > 0);
	}
	
	// 연락처(type 0) 사용자만 변경한다.
	public boolean updateUserByPhone(User u, String phone)
	{
		ContentValues cv = makeContentValues(u);
		String whereClause = UsersColumns.PHONE + " = '" + escapeSql(phone) + "' and " + UsersColumns.TYPE + " = " 
				+ USER_TYPE_NONE;

		return (this.update(this.getWritableDatabase(), Tables.USERS, cv, whereClause) > 0);
	}

	/**
	 * A User with only profilePhoto set updates just that column.
	 */
	public boolean updateUserProfilePhotoByUserid(String profPhoto, String userid)
	{
		User u = new User();
		u.profilePhoto = profPhoto;
		ContentValues cv = makeContentValues(u);
		String whereClause = UsersColumns.USERID + " = '" + escapeSql(userid) + "'";

		return (this.update(this.getWritableDatabase(), Tables.USERS, cv, whereClause) > 0);
	}

	/**
	 * Writes 1 for true and 0 for false.
	 */
	public boolean setFavoriteById(long nUserId, boolean favVal)
	{
		ContentValues cv = new ContentValues();
		cv.put(UsersColumns.FAVORITE, favVal ? 1 : 0);
		String whereClause = UsersColumns.ID + " = " + nUserId;

		return (this.update(this.getWritableDatabase(), Tables.USERS, cv, whereClause) > 0);
	}

	public boolean deleteUserById(long nUserId)
	{
		String whereClause = UsersColumns.ID + " = " + nUserId;

		return this.delete(this.getWritableDatabase(), Tables.USERS, whereClause);
	}

	// 지우고 남은 해당 type 사용자는 member 로 바꾼다.
	public boolean deleteUsersByType(int userType, int frAddr){
		// First deletes users of this type with the given fr_addr, then turns every remaining user
		// of the type into a member. For type 1 and fr_addr 0, recommended users outside the
		// address book are deleted and recommended friends become type 3. The return value
		// reflects only the delete.
		String whereClause = UsersColumns.TYPE + " = " + userType + " and " + UsersColumns.FR_ADDR + " = " + frAddr; 
		boolean bRet = delete(this.getWritableDatabase(), Tables.USERS, whereClause);
		ContentValues cv = new ContentValues();
		cv.put(UsersColumns.TYPE, USER_TYPE_MEMBER);
		update(this.getWritableDatabase(), Tables.USERS, cv, UsersColumns.TYPE + " = " + userType);

		return bRet;
	}

	/**
	 * Deletes friends whose type is not 1, then clears fr_addr on every remaining user, because
	 * the update has no where clause.
	 */
	public boolean deleteUsersAsFriend(){
		String whereClause = UsersColumns.FR_ADDR + " = 1 and " + UsersColumns.TYPE + " <> 1";
		boolean bRet = delete(this.getWritableDatabase(), Tables.USERS, whereClause);
		ContentValues cv = new ContentValues();
		cv.put(UsersColumns.FR_ADDR, 0);
		update(this.getWritableDatabase(), Tables.USERS, cv, null);

		return bRet;
	}

	// useridStr is an already formatted list for the "in" clause
	public boolean deleteUserByUserids(String useridStr)
	{
		// An empty list returns true without touching the database, so no in () clause is built.
		if(useridStr.isEmpty()){
			return true;
		}

		String whereClause = UsersColumns.USERID + " in (" + useridStr + ")";
		return delete(this.getWritableDatabase(), Tables.USERS, whereClause);
	}
	
	public boolean deleteUserByPhone(String phone)
	{
		String whereClause = UsersColumns.PHONE + " = '" + escapeSql(phone) + "'";
		return delete(this.getWritableDatabase(), Tables.USERS, whereClause);
	}
	
	public boolean deleteUserByUserid(String userid)
	{
		String whereClause = UsersColumns.USERID + " = '" + escapeSql(userid) + "'";
		return delete(this.getWritableDatabase(), Tables.USERS, whereClause);
	}
	
	// useridStr is an already formatted list for the "not in" clause
	public boolean deleteUserTypeTalkByUseridNotIncluded(String useridStr)
	{
		String whereClause = UsersColumns.TYPE + " = " + USER_TYPE_TALK + " and " + UsersColumns.USERID + 
				" not in (" + useridStr + ")";
		return delete(this.getWritableDatabase(), Tables.USERS, whereClause);
	}
	
	/**
	 * Builds a quoted, comma-separated list such as 'a','b'. An empty list gives in (), which
	 * SQLite accepts and which matches nothing, so the result is empty.
	 */
	public ArrayList<User> queryUsersByUserids(ArrayList<String> userids)
	{
		ArrayList<User> retUsers = new ArrayList<User>();
		
		// 문자열로 바꾸기
		StringBuilder sb = new StringBuilder();
		for (String userid : userids) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("'" + escapeSql(userid) + "'");
		}
		 
		String whereClause = UsersColumns.USERID + " in (" + sb.toString() + ")";
		Cursor cur = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, whereClause, null, null, null);
		if (cur.moveToFirst()) {
			do {
				User user = genUser(cur);
				retUsers.add(user);
			}
			while(cur.moveToNext());
		}
		
		cur.close();
		
		return retUsers;
	}
	
	/**
	 * Number of users with fr_addr 1.
	 */
	public int queryUserCountByFriends(){
		String whereClause = UsersColumns.FR_ADDR + " = 1";
		int cnt = 0;
		String user_field = "count(*) as cnt"; 
		Cursor cur = query(this.getReadableDatabase(), Tables.USERS, new String[]{
			user_field
		}, 
		whereClause, null, null, null);
		if(cur.moveToFirst()){
			cnt = cur.getInt(0);
		}
		cur.close();
		return cnt;
	}

	/**
	 * Participants of one local thread. The subquery selects only that thread's membership rows
	 * and takes the alias talk_join_user, so the CONCRETE_ names resolve to it.
	 */
	public ArrayList<User> queryUsersByClientThreadId(long clientThreadId)
	{
		ArrayList<User> tmpUsers = new ArrayList<User>();

		String[] columns = {
			UsersColumns.CONCRETE_ID,
			UsersColumns.CONCRETE_USERID,
			UsersColumns.CONCRETE_SITEID,
			UsersColumns.CONCRETE_PHONE,
			UsersColumns.CONCRETE_NAME,
			UsersColumns.CONCRETE_NICKNAME,
			UsersColumns.CONCRETE_CUSTOM_NICK,
			UsersColumns.CONCRETE_PROFILE_PHOTO,
			UsersColumns.CONCRETE_PROFILE_TEXT,
			UsersColumns.CONCRETE_TYPE,
			UsersColumns.CONCRETE_FAVORITE,
			UsersColumns.CONCRETE_BLOCK,
			UsersColumns.CONCRETE_FR_ADDR,
			UsersColumns.CONCRETE_INSTALLED,
			UsersColumns.CONCRETE_INVITED,
			TalkJoinUserColumns.CONCRETE_TYPE + " as chat_type"
		};

		// client thread 참여자만 뽑은 subquery 를 talk_join_user 로 사용한다.
		String tables = Tables.USERS + ", (select " + TalkJoinUserColumns.USERID + ", " + TalkJoinUserColumns.TYPE +
				" from " + Tables.TALK_JOIN_USER + " where " + TalkJoinUserColumns.CLIENT_THREAD_ID + " = " + clientThreadId +
				") " + Tables.TALK_JOIN_USER;

		// Grouping on all users columns collapses a user listed twice into one row; chat_type then
		// comes from one of that user's rows.
		String groupBy = "users._id, users.userid, users.siteid, users.phone, users.name, users.fr_addr, users.nickname, users.profile_photo, users.profile_text, users.type, users.favorite, users.block, users.custom_nick, users.installed, users.invited";

		Cursor cur = query(this.getReadableDatabase(), 
				tables,
				columns,
				UsersColumns.CONCRETE_USERID + " = " + TalkJoinUserColumns.CONCRETE_USERID,
				groupBy,
				UsersColumns.NAME,
				null);

		if(cur.moveToFirst()){
			do{
				tmpUsers.add(genUser(cur));
			}while(cur.moveToNext());
		}
		cur.close();
		return tmpUsers;
	}

	/**
	 * Returns the first match or null; the where clause is written into the SQL as given.
	 */
	private User getUserWhere(String whereClause)
	{
		Cursor cur = query(this.getReadableDatabase(), Tables.USERS, usersAllColumns, whereClause, null, null, null);

		User u = null;
		if(cur.moveToFirst()){
			u = genUser(cur);
		}
		cur.close();
		return u;
	}	

	public User getUserById(long nUserId)
	{
		String where = UsersColumns.ID + " = " + nUserId;

		return getUserWhere(where);
	}

	public User getUserByUserId(String userid)
	{
		String where = UsersColumns.USERID + " = '" + escapeSql(userid) + "'";

		return getUserWhere(where);
	}
	
	public User getUserByPhone(String phone)
	{
		String where = UsersColumns.PHONE + " = '" + escapeSql(phone) + "'";

		return getUserWhere(where);
	}

	// 방 참여자 row 가 있으면 type, client_thread_id 를 갱신하고, 없으면 추가한다.
	public long modifyRoomUser(long nThreadID, long client_thread_id, String userid, int type){
		// rowId 0 means no row was found, since the row ids SQLite assigns here start at 1. A type
		// or client_thread_id of -1 means leave unchanged on update and use the column default on
		// insert.
		long rowId = 0L;

		Cursor cur = query(this.getReadableDatabase(),
				Tables.TALK_JOIN_USER,
				new String[]{TalkJoinUserColumns.ID},
				TalkJoinUserColumns.THREAD_ID + " = " + nThreadID +
				" and " + 
				TalkJoinUserColumns.USERID + " = " + "'" + escapeSql(userid) + "'",
				null,
				null,
				null);

		// Only the first matching row is used.
		if (cur.moveToFirst()) {
			rowId = cur.getLong(cur.getColumnIndex(TalkJoinUserColumns.ID));
		}
		cur.close();

		ContentValues cv = new ContentValues();
		if(type != -1)
		{
			cv.put(TalkJoinUserColumns.TYPE, type);
		}

		if(client_thread_id != -1)
		{
			cv.put(TalkJoinUserColumns.CLIENT_THREAD_ID, client_thread_id);
		}

		// An existing row is updated and the number of changed rows returned; with nothing to
		// change, it returns 1 without writing.
		if(rowId != 0L)
		{
			if (cv.size() > 0) {
				return this.update(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv, 
						TalkJoinUserColumns.ID + " = " + rowId);
			}
			// nothing changed
			return 1L;
		}

		// New row: for example, modifyRoomUser(12, -1, u1, 1) inserts thread 12, u1 and type 1,
		// leaves client_thread_id at its default -1, and returns the new row id or -1.
		cv.put(TalkJoinUserColumns.THREAD_ID, nThreadID);
		cv.put(TalkJoinUserColumns.USERID, userid);
		return this.insert(this.getWritableDatabase(), Tables.TALK_JOIN_USER, cv);
	}

	/**
	 * Runs inside one transaction. Unknown users are inserted first, then each user's membership
	 * is added or updated. u.chatType is unboxed into the int parameter of modifyRoomUser, so each
	 * User needs it set; -1 keeps the stored type.
	 */
	public void modifyUsers(ArrayList<User> users, String myUserid, long nThreadID, long client_thread_id){
		beginTransaction();

		for(int i = 0; i < users.size(); i++){
			User u = users.get(i);
			User tmpU = getUserByUserId(u.userid);
			if(tmpU == null){
				// Only new users get a type: USER_TYPE_SELF for myUserid and USER_TYPE_TALK
				// otherwise. Users already stored are not updated.
				u.type = u.userid.equals(myUserid) ? USER_TYPE_SELF : USER_TYPE_TALK;
				insertUser(u);
			}
			modifyRoomUser(nThreadID, client_thread_id, u.userid, u.chatType);
		}

		setTransactionSuccessful();
		endTransaction();
	}

	// 1 이면 USER_TYPE_TALK, 그 외에는 USER_TYPE_NONE
	public static int getType(int type)
	{
		// For example, 1 gives 2, and 0 or 5 gives 0.
		return type == 1 ? USER_TYPE_TALK : USER_TYPE_NONE;
	}

	/**
	 * Projection for single-table user queries. Its order defines UsersColumns.IDX_*, and with
	 * only fifteen columns genUser leaves chatType null.
	 */
	String[] usersAllColumns = {
			UsersColumns.ID,
			UsersColumns.USERID,
			UsersColumns.SITEID,
			UsersColumns.PHONE,
			UsersColumns.NAME,
			UsersColumns.NICKNAME,
			UsersColumns.CUSTOM_NICK,
			UsersColumns.PROFILE_PHOTO,
			UsersColumns.PROFILE_TEXT,
			UsersColumns.TYPE,
			UsersColumns.FAVORITE,
			UsersColumns.BLOCK,
			UsersColumns.FR_ADDR,
			UsersColumns.INSTALLED,
			UsersColumns.INVITED,
	};
}
