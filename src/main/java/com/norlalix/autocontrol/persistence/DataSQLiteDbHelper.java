/*
 * Creates and versions the local SQLite database through Android's SQLiteOpenHelper, which calls
 * onCreate for a new database and onUpgrade when the stored version is below DATA_BASE_VERSION.
 * Two tables are built. Form is keyed by its date string and holds the vessel, sample point, a
 * JSON parameter blob, a draft flag and the sent-to-server time. Vaso holds each vessel's
 * treatment, type, label and visible parameter list. The column-name constants are protected so
 * that code in this package can build queries with them. Depending on the stored version,
 * onUpgrade rebuilds both tables, adds Form columns, or runs no schema statement.
 */
package com.norlalix.autocontrol.persistence;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DataSQLiteDbHelper extends SQLiteOpenHelper {

    private static final String TAG_LOG = DataSQLiteDbHelper.class.getCanonicalName();
    private static final String DATA_BASE_NAME = "PiscinasDB";
    //In case of change of tables or views this version would
    //be incremented
    private static final int DATA_BASE_VERSION = 17;
    /**
     * One shared formatter for the text date layout; the English locale keeps its output
     * independent of the device locale.
     */
    public static final SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    protected static final String TABLE_FORM = "Form";
    protected static final String COL_FORM_DATE = "sDate";
    protected static final String COL_FORM_VASO = "sVaso";
    protected static final String COL_FORM_PUNTO_TOMA = "sPuntoToma";
    protected static final String COL_FORM_COLOR = "sColor";
    protected static final String COL_FORM_OLOR = "sOlor";
    protected static final String COL_FORM_TRANSPARENCIA = "sTransparencia";
    protected static final String COL_FORM_TEM_AMBIENTE = "fTempAmbiente";
    protected static final String COL_FORM_HUMEDAD_REL = "fHumedadRel";
    protected static final String COL_FORM_PH = "fPh";
    protected static final String COL_FORM_CO2_EXT = "fCO2exterior";
    protected static final String COL_FORM_CO2_INT = "fCO2interior";
    protected static final String COL_FORM_TURBIDEZ = "fTurbidez";
    protected static final String COL_FORM_AMONIACO = "fAmoniaco";
    protected static final String COL_FORM_NITRITOS = "fNitritos";
    protected static final String COL_FORM_NITRATOS = "fNitratos";
    protected static final String COL_FORM_CONDUCTIVIDAD = "fConductividad";
    protected static final String COL_FORM_TENSIOACTIVIDAD = "fTensioactividad";
    protected static final String COL_FORM_CLORO_LIBRE = "fCloroLibre";
    protected static final String COL_FORM_CLORO_COMB = "fCloroComb";
    protected static final String COL_FORM_BROMO = "fBromo";
    protected static final String COL_FORM_BIGUANIDAS = "fBiguanidas";
    protected static final String COL_FORM_OZONO = "fOzono";
    protected static final String COL_FORM_TRINALOMETANOS = "fTrinalometanos";
    protected static final String COL_FORM_AC_ISOCIANURICO = "fAcIsocianurico";
    protected static final String COL_FORM_BACAEROBAS22 = "fBacaerobicas22";
    protected static final String COL_FORM_BACAEROBIAS37 = "fBacaerobicas37";
    protected static final String COL_FORM_REDOX = "fRedox";
    protected static final String COL_FORM_HIERRO = "fHierro";
    protected static final String COL_FORM_PLOMO = "fPlomo";
    protected static final String COL_FORM_COBRE = "fCobre";
    protected static final String COL_FORM_PLATA = "fPlata";
    protected static final String COL_FORM_ALUMINIO = "fAluminio";
    protected static final String COL_FORM_CLORAMINAS = "fCloraminas";
    protected static final String COL_FORM_TEM_CLIMATIZADA = "fTemClimatizada";
    //Amount of time the water has been recirculating
    protected static final String COL_FORM_TIEMPO_RECIRCULACION = "fTiempoRecirculacion";
    protected static final String COL_FORM_HIDANTONINA = "fHidantonina";
    protected static final String COL_FORM_LEGIONELLA = "fLegionella";
    protected static final String COL_FORM_BACCOLIFORMES = "fBaccoliformes";
    protected static final String COL_FORM_PROTOZOOS = "fProtozs";
    protected static final String COL_FORM_ESTEREOCOCOS_INT = "fEstereococosInt";
    protected static final String COL_FORM_ESPUMAGRASAS = "fEspumaGrasas";
    protected static final String COL_FORM_LANGELIER = "fLangelier";
    protected static final String COL_FORM_PSEUDONOMAS = "fPseudonomas";
    protected static final String COL_FORM_SALMONELIAS = "fSalmonelias";
    protected static final String COL_FORM_SCHERICHIA = "fScherichia";
    protected static final String COL_FORM_STAPHYLOCCOCUS = "fStaphyloccocus";
    protected static final String COL_FORM_STREPTOCOCOS = "fStreptococos";
    protected static final String COL_FORM_PARAMETERS_JSON = "jsonParameters";
    protected static final String COL_FORM_DRAFT = "bBorrador";
    protected static final String COL_FORM_DT_SENT_TO_SERVER = "sDateSentToserver";


    /**
     * sDate is the primary key, so a second form with the same date string conflicts with the
     * first one. When an insert omits them, bBorrador defaults to 0 and sDateSentToserver to NULL.
     * The measurement names above are not columns here, because the table has just these six
     * columns.
     */
    protected static final String CREATE_TABLE_FORM = "CREATE TABLE " + TABLE_FORM
            +" ( "+ COL_FORM_DATE +" TEXT PRIMARY KEY,"+ COL_FORM_VASO +" TEXT , "+ COL_FORM_PUNTO_TOMA +" TEXT"+", "
            +COL_FORM_PARAMETERS_JSON+" TEXT , "
            +COL_FORM_DRAFT+" INTEGER default 0, "
            /**
             * Posible values:
             * -null: has been created but not sent
             * -date: a long type in milliseconds representing date sent
             */
            +COL_FORM_DT_SENT_TO_SERVER+" INTEGER DEFAULT NULL"
            +") ";

    protected static final String TABLE_VASO = "Vaso";
    protected static final String COL_VASO_ID = "iId";
    protected static final String COL_VASO_TRATAMIENTO = "sTratamiento";
    protected static final String COL_VASO_TIPO = "sTipo";
    protected static final String COL_VASO_LABEL = "sLabel";// label
    protected static final String COL_VASO_PARAMETERS = "sVisibleParameters";// parameters visible in this vessel
    /**
     * iId is declared INT rather than INTEGER, so in SQLite it is an ordinary primary key column
     * and not an alias for the rowid.
     */
    protected static final String CREATE_TABLE_VASO = "CREATE TABLE " + TABLE_VASO
            +" ( "+COL_VASO_ID+" INT PRIMARY KEY,"+ COL_VASO_TRATAMIENTO +" TEXT , "+ COL_VASO_TIPO +" TEXT"
            +" , "+ COL_VASO_PARAMETERS +" TEXT , "
            + COL_VASO_LABEL +" TEXT"
            +") ";

    public enum EnumDataBaseResult{
        created,
        updated,
        error};


    public DataSQLiteDbHelper(Context context, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler dbErrorHandler) {
        super(context, DATA_BASE_NAME, factory, DATA_BASE_VERSION, dbErrorHandler);


    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // No foreign key joins the tables; Form stores its vessel as plain text in sVaso.
        db.execSQL(CREATE_TABLE_VASO);
        db.execSQL(CREATE_TABLE_FORM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG_LOG,"onUpgrade() Upgrading database from version " + oldVersion + " to " + newVersion+",");

        // Only oldVersion is inspected; it is at most 16 here because onUpgrade runs only when the
        // stored version is lower than 17.
        switch (oldVersion){
            // Files from versions 1 to 8 fall through to a full rebuild, so every stored form and
            // vessel is lost.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Recreated tables already have the current schema
                recreateDataBase(db);
                break;
            // From 9 both steps run in order, first adding jsonParameters and then bBorrador; from
            // 10 only bBorrador is added.
            case 9:
                migrateFrom9To10(db);
                migrateFrom10To17(db);
                break;
            case 10:
                migrateFrom10To17(db);
                break;
            // Versions 11 to 16 run no schema statement, only the log lines.
            case 11:
                break;
            case 12:
                //Nothing to updgrade
                break;
            case 13:
                //Nothing to updgrade
                break;
            case 14:
                //Nothing to updgrade
                break;
            case 15:
                //Nothing to updgrade
                break;
            case 16:
                //Nothing to updgrade
                break;
        }
        Log.w(TAG_LOG,"onUpgrade() update ok");

    }

    /**
     * Drops all tables and create them again. Note all data is going to be lost and irreversible!
     */
    private void recreateDataBase(final SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VASO);
        onCreate(db);
    }

    /**
     * Rows that already exist get NULL in the new jsonParameters column.
     */
    private void migrateFrom9To10(final SQLiteDatabase db){
        db.execSQL("ALTER TABLE " + TABLE_FORM +" ADD "+COL_FORM_PARAMETERS_JSON+ " TEXT");
    }

    /**
     * The default of 0 gives every existing row bBorrador = 0, matching what onCreate's table uses
     * for new rows.
     */
    private void migrateFrom10To17(final SQLiteDatabase db){
        Log.w(TAG_LOG,"migrateFrom10To17()");
        db.execSQL("ALTER TABLE " + TABLE_FORM + " ADD "+COL_FORM_DRAFT+" INTEGER default 0");
    }

}
