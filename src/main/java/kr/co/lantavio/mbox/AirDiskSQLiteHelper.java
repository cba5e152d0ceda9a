/*
 * Creates and upgrades a local SQLite database of directories, files and MIME types through
 * Android's SQLiteOpenHelper. onCreate builds the three tables and their indexes, fills the
 * mimetypes table from MimetypeValues, and defines a view that joins each file to its directory
 * path and MIME type string. Files rows store the row ids of directories and mimetypes rows rather
 * than the text itself. onUpgrade drops everything and runs onCreate again, so any version change
 * throws away all stored rows.
 */
package kr.co.lantavio.mbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AirDiskSQLiteHelper extends SQLiteOpenHelper{
	private final static String DATABASE_NAME 		= "webhard.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, and onUpgrade
	 * deletes all of its data.
	 */
	private final static int DATABASE_VERSION 		= 2;
	
	public interface Tables {
		String Directories = "directories";
		String Files = "files";
		String Mimetypes = "mimetypes";
	}

	public interface Views {
		String FILES = "view_files";// files LEFT JOIN directories LEFT JOIN mimetypes
	}
	/**
	 * Column names are kept here so the schema below and any queries use the same strings.
	 */
	public interface Directories {
		String _ID = "_id";
		String PATH = "path";
		String DATE = "date";
	}
	public interface Files {
		String _ID = "_id";
		String PATH_ID = "path_id";
		String FILE = "file";
		String MIMETYPE = "mimetype_id";
		String DATE = "date";
	}
	public interface Mimetypes {		
		String _ID = "_id";
		String MIMETYPE = "mimetype";
	}

	/**
	 * Inserted in array order into a fresh mimetypes table, so with AUTOINCREMENT "audio/basic"
	 * gets id 1, "audio/x-wav" gets id 2, and so on. New entries reach an existing database only
	 * through onCreate, which means after a version bump.
	 */
	public String[] MimetypeValues = {
			"audio/basic", "audio/x-wav", "audio/midi", "audio/mpeg",
			"audio/x-mpegurl", "audio/x-ms-wma", "audio/x-pn-realaudio",
			"audio/x-realaudio", "image/bmp", "image/gif", "image/ief",
			"image/jp2", "image/jpeg", "image/jpeg-cmyk", "image/jpgm",
			"image/png", "image/svg+xml", "image/tga", "image/tiff",
			"image/tiff-cmyk", "image/wmf", "text/css", "text/xml",
			"text/sgml", "text/html", "text/plain", "text/richtext",
			"text/rtf", "text/xsl", "video/mpeg", "video/mp4", 
			"video/quicktime", "video/x-flv", "video/x-msvideo",
			"video/x-matroska", "video/x-ms-asf", "video/x-ms-asx",
			"video/x-ms-wmv", "video/x-sgi-movie", "application/msword",
			"application/vnd.ms-excel", "application/vnd.ms-powerpoint",
			"application/pdf", "application/octet-stream"
			};
	

	public AirDiskSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}
	/**
	 * Uses the fixed file name and version, while the other constructors let the caller choose
	 * them.
	 */
	public AirDiskSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	public AirDiskSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.Directories + "("
                + Directories._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Directories.PATH + " TEXT NOT NULL, "
                + Directories.DATE + " INTEGER NOT NULL);");
        // The unique index allows each directory path to appear only once.
        db.execSQL("CREATE UNIQUE INDEX dir_path_index ON " + Tables.Directories
                + " (" + Directories.PATH + ");");
        db.execSQL("CREATE INDEX dir_date_index ON " + Tables.Directories
                + " (" + Directories.DATE + ", " + Directories.PATH + ");");
        db.execSQL("CREATE TABLE " + Tables.Files + "("
                + Files._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Files.PATH_ID + " INTEGER REFERENCES "
                + Tables.Directories + "(" + Directories._ID + ") NOT NULL, "
                + Files.FILE + " TEXT NOT NULL, "
                + Files.MIMETYPE + " INTEGER REFERENCES "
                + Tables.Mimetypes + "(" + Mimetypes._ID + ") NOT NULL, "
                + Files.DATE + " INTEGER NOT NULL);");
        db.execSQL("CREATE INDEX files_date_index ON " + Tables.Files
                + " (" + Files.DATE + ", " + Files.FILE + ");");
        db.execSQL("CREATE INDEX files_file_index ON " + Tables.Files
                + " (" + Files.FILE + ");");
        db.execSQL("CREATE INDEX files_mimetype_index ON " + Tables.Files
                + " (" + Files.MIMETYPE + ", " + Files.FILE + ");");
        // A file name may repeat across directories but only once within the same directory, since
        // path_id and file together are unique.
        db.execSQL("CREATE UNIQUE INDEX files_path_index ON " + Tables.Files +
                " (" + Files.PATH_ID + ", " + Files.FILE + ");");
        db.execSQL("CREATE TABLE " + Tables.Mimetypes + "("
                + Mimetypes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Mimetypes.MIMETYPE + " TEXT NOT NULL);");
        // A duplicate entry in MimetypeValues would break this unique index; SQLiteDatabase.insert
        // then returns -1 instead of throwing.
        db.execSQL("CREATE UNIQUE INDEX mime_type ON " + Tables.Mimetypes
                + " (" + Mimetypes.MIMETYPE + ");");
		// One ContentValues is reused and cleared on each pass, so every insert sets only the
		// mimetype column.
		ContentValues values = new ContentValues();
		for(String mt : MimetypeValues) {
			values.clear();
			values.put(Mimetypes.MIMETYPE, mt);
			db.insert(Tables.Mimetypes, null, values);
		}

		// The aliases give the view the columns _ID, path, path_date, file, file_date and
		// mimetype, so both date columns stay apart.
		String DirectoriesColumns =
				Tables.Directories + "." + Directories.PATH + " AS path, "
				+ Tables.Directories + "." + Directories.DATE + " AS path_date";
		String FilesColumns =
				Tables.Files + "." + Files.FILE + " AS file, "
				+ Tables.Files + "." + Files.DATE + " AS file_date";
		String MimetypesColumns =
				Tables.Mimetypes + "." + Mimetypes.MIMETYPE + " AS mimetype";
		// The LEFT JOINs keep a file row even when its directory or mimetype row is missing, and
		// give null path or mimetype in that case.
		String dataSelect =
				"SELECT "
				+ Tables.Files + "." + Files._ID + " AS _ID, "
				+ DirectoriesColumns + ", "
				+ FilesColumns + ", "
				+ MimetypesColumns
				+ " FROM " + Tables.Files
				+ " LEFT JOIN " + Tables.Directories
				+ " ON ("
				+ Tables.Files + "." + Files.PATH_ID + "="
				+ Tables.Directories + "." + Directories._ID + ")"
				+ " LEFT JOIN " + Tables.Mimetypes
				+ " ON ("
				+ Tables.Files + "." + Files.MIMETYPE + "="
				+ Tables.Mimetypes + "." + Mimetypes._ID + ")";


		// The view is created last, once all three tables it reads from exist.
		db.execSQL("CREATE VIEW " + Views.FILES + " AS " + dataSelect);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(AirDiskSQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + Tables.Directories);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.Files);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.Mimetypes);
        db.execSQL("DROP VIEW IF EXISTS " + Views.FILES + ";");
        // Rebuilding from scratch also fills the mimetypes table again, so ids start from 1 once
        // more.
        onCreate(db);
	}
}
