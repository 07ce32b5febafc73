/*
 * Checks how the app's database helper treats files left by older schema versions. Each test
 * writes a raw SQLite file named PiscinasDB, closes it, and lets DataManager or VasoDataSource
 * open it through the app's own code. A version 10 file keeps its forms and reads them as not
 * drafts. A version 16 file keeps its draft flag, and a file below version 9 comes back empty. The
 * last test checks that saving vasos replaces the stored set.
 */
package com.norlalix.autocontrol.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.norlalix.autocontrol.AppTest;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.model.PoolForm;
import com.norlalix.autocontrol.model.Vaso;
import com.norlalix.autocontrol.model.VasoParameter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSQLiteDbHelperTest extends AppTest {

    /**
     * Creates the file directly, so the helper later finds the given user version and works from
     * there. The directory is made first so that the open has somewhere to create the file.
     */
    private static SQLiteDatabase oldDatabase(int version, String createForm) {
        context().getDatabasePath("PiscinasDB").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context().getDatabasePath("PiscinasDB"), null);
        db.execSQL(createForm);
        // SQLite keeps this user version in the file, and an open helper compares it with its own
        // version to decide what to run.
        db.setVersion(version);
        return db;
    }

    @Test
    public void aVersion10DatabaseKeepsItsFormsAndGainsTheDraftColumn() {
        // This schema has no bBorrador column. After the upgrade the row must read as not a draft
        // and, with sDateSentToserver left NULL, as still pending.
        SQLiteDatabase db = oldDatabase(10, "CREATE TABLE Form (sDate TEXT PRIMARY KEY, sVaso TEXT, sPuntoToma TEXT, jsonParameters TEXT, sDateSentToserver INTEGER DEFAULT NULL)");
        db.execSQL("CREATE TABLE Vaso (iId INT PRIMARY KEY, sTratamiento TEXT, sTipo TEXT, sVisibleParameters TEXT, sLabel TEXT)");
        db.execSQL("INSERT INTO Form (sDate, sVaso, sPuntoToma, jsonParameters) VALUES (?, ?, ?, ?)",
                new Object[]{"2026-11-30 10:00:00", "1", "vaso", "{\"valueList\":[{\"valueParameter\":\"7.3\",\"cod_medicion\":\"ph\"}]}"});
        db.close();

        List<PoolForm> forms = DataManager.getSingleton().loadPoolFormsFromDatabase(context());
        assertEquals(1, forms.size());
        assertFalse(forms.get(0).isDraft());
        assertTrue(forms.get(0).isPendingToSent());
        assertEquals("7.3", forms.get(0).getVasoParameterValueByCode("ph").getValue());
    }

    @Test
    public void aVersion16DatabaseKeepsItsDraftForms() {
        // Version 16 already uses the helper's current CREATE statements, so the row can set
        // bBorrador to 1 and the flag must survive the open.
        SQLiteDatabase db = oldDatabase(16, DataSQLiteDbHelper.CREATE_TABLE_FORM);
        db.execSQL(DataSQLiteDbHelper.CREATE_TABLE_VASO);
        db.execSQL("INSERT INTO Form (sDate, sVaso, sPuntoToma, jsonParameters, bBorrador) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"2026-11-30 10:00:00", "1", "vaso", "{\"valueList\":[]}", 1});
        db.close();

        List<PoolForm> forms = DataManager.getSingleton().loadPoolFormsFromDatabase(context());
        assertEquals(1, forms.size());
        assertTrue(forms.get(0).isDraft());
    }

    @Test
    public void aVersionBefore9IsCreatedAgainEmpty() {
        // The Form table has only two columns here, and the assertion holds because the old rows
        // are dropped rather than read.
        oldDatabase(5, "CREATE TABLE Form (sDate TEXT PRIMARY KEY, sVaso TEXT)").close();
        assertTrue(DataManager.getSingleton().loadPoolFormsFromDatabase(context()).isEmpty());
    }

    @Test
    public void theStoredVasosAreReplacedAndKeepTheirKnownParameterCodes() {
        ArrayList<VasoParameter> parameters = new ArrayList<>(Arrays.asList(
                new VasoParameter("ph", "pH", 7.2, 7.8, 6.0, 9.0, "numeric"),
                new VasoParameter("desconocido", "?", null, null, null, null, "numeric")));
        VasoDataSource source = new VasoDataSource(context());
        source.openForWrite();
        // Vaso 9 is saved first only so that the second save can be seen to replace it rather than
        // add to it.
        assertTrue(source.saveItems(Arrays.asList(new Vaso(9, "Viejo", "t", "c", new ArrayList<VasoParameter>()))));
        assertTrue(source.saveItems(Arrays.asList(new Vaso(1, "Grande", "exterior", "cloro", parameters))));
        List<Vaso> vasos = source.getListVasos();
        source.close();

        assertEquals(1, vasos.size());
        assertEquals("Grande", vasos.get(0).getLabel());
        assertEquals("cloro", vasos.get(0).getTratamiento());
        assertEquals(1, vasos.get(0).getParameters().size());
        // Of the two parameters given, only ph is stored back; the other code does not come back
        // from getListVasos.
        assertEquals("ph", vasos.get(0).getParameters().get(0).getCode());
    }
}
