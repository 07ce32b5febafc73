/*
 * Stores PoolForm objects as rows of the Form table, using the date text produced by
 * DataSQLiteDbHelper._sdf as the key that every lookup, update and delete matches with LIKE.
 * savePoolForm checks for that key and then either inserts or updates, and both paths take their
 * column values from valuesFromEntity, which packs the parameter list into a single Gson JSON
 * column. Every read goes through cursorToEntity, which rebuilds a form from a row. It uses that
 * JSON when present, and otherwise a fixed set of per-parameter columns. Each public method first
 * checks the inherited m_database handle and returns an error value when it is null.
 */
package com.norlalix.autocontrol.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norlalix.autocontrol.model.PoolForm;
import com.norlalix.autocontrol.model.VasoParameter;
import com.norlalix.autocontrol.model.VasoParameterSelectOption;
import com.norlalix.autocontrol.model.VasoParameterValue;
import com.norlalix.autocontrol.model.VasoParameterValueList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PoolFormDataSource extends AbstractDataSource {
    private final static String TAG_LOG = "PoolFormDataSource";


    /**
     * Passes null as the second argument to AbstractDataSource. The m_database handle that every
     * method here depends on comes from that base class.
     */
    public PoolFormDataSource(Context context) {
        super(context, null);

    }

    /**
     * Acts as an upsert keyed on the formatted date. It returns updated when a matching row
     * already existed and the update changed at least one row, created when the insert succeeded,
     * and error when there is no database or the chosen write fails. The existence check and the
     * write are two separate statements.
     */
    public DataSQLiteDbHelper.EnumDataBaseResult savePoolForm(final @NonNull PoolForm poolForm){
        if (m_database == null){
            return DataSQLiteDbHelper.EnumDataBaseResult.error;
        }
        // Two Date values that format to the same _sdf text count as the same form, so saving the
        // second one overwrites the first row instead of adding a new one.
        if (this.existPoolForm(poolForm.getDate())){
            if (this.updatePoolForm(poolForm)){
                return DataSQLiteDbHelper.EnumDataBaseResult.updated;
            }else{
                return DataSQLiteDbHelper.EnumDataBaseResult.error;
            }
        }else{
            if (this.createPoolForm(poolForm)){
                return DataSQLiteDbHelper.EnumDataBaseResult.created;
            }else{
                return DataSQLiteDbHelper.EnumDataBaseResult.error;
            }
        }
    }

    /**
     * Returns every row of Form as a PoolForm, in whatever order SQLite yields them. It returns
     * null only when there is no database, and an empty list when the table has no rows. Rows that
     * cursorToEntity cannot convert are left out of the list without an error.
     */
    public List<PoolForm> getListPoolForms() {
        if (m_database == null){
            return null;
        }
        List<PoolForm> lstPoolForms = new ArrayList<>();
        String sql = "SELECT * FROM Form";

        Cursor cursor = m_database.rawQuery(sql,null);

        // moveToFirst is false for an empty result, which skips the do-while. Without this check
        // the loop body would read from an invalid cursor position.
        if (cursor.moveToFirst()) {
            do {
                PoolForm poolForm = this.cursorToEntity(cursor);
                if (poolForm != null) {
                    lstPoolForms.add(poolForm);
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after all rows have been copied into PoolForm objects, because
        // the entities do not keep a reference to it.
        cursor.close();
        return lstPoolForms;
    }

    /**
     * Looks up one form by its formatted date. It returns null when there is no database, when no
     * row matches, or when the matching row fails to convert.
     */
    public PoolForm getPoolForm(final Date date){
        if (m_database == null){
            return null;
        }
        PoolForm poolForm = null;
        // The date text is placed between quotes and compared with LIKE. With no wildcard
        // characters in the text, LIKE works as an equality test, except that SQLite ignores ASCII
        // letter case.
        String sql = "SELECT * FROM Form"
                +" WHERE sDate"
                + " like '" + DataSQLiteDbHelper._sdf.format(date)+"'";
        Cursor cursor = m_database.rawQuery(sql, null);

        // Only the first matching row is converted. Any further rows with the same date text are
        // ignored.
        if (cursor.moveToFirst()) {
                poolForm = this.cursorToEntity(cursor);
        }
        cursor.close();
        return poolForm;

    }


    /**
     * Collects the forms that still have no sent date. It uses the same null-database and
     * skip-on-failure rules as getListPoolForms.
     */
    public List<PoolForm> getListPoolFormsPendingToSend() {
        if (m_database == null){
            return null;
        }
        List<PoolForm> lstPoolForms = new ArrayList<>();
        // A row is pending exactly while sDateSentToserver is NULL. valuesFromEntity writes that
        // column only for a non-null sent date, so once an update has stored a date, saving the
        // form again cannot make it pending.
        String sql = "SELECT * FROM Form"
                +" WHERE sDateSentToserver"
                + " IS NULL";

        Cursor cursor = m_database.rawQuery(sql,null);

        if (cursor.moveToFirst()) {
            do {
                PoolForm poolForm = this.cursorToEntity(cursor);
                if (poolForm != null) {
                    lstPoolForms.add(poolForm);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lstPoolForms;
    }


    /**
     * Deletes by formatted date, so it removes every row whose sDate matches, not just one. It
     * returns false when there is no database or nothing matched.
     */
    public boolean removePoolForm(final @NonNull PoolForm poolForm) {
        if (m_database == null){
            return false;
        }
        String sDate = (DataSQLiteDbHelper._sdf.format(poolForm.getDate()));
        // delete reports how many rows it removed, so any count of one or more returns true.
        return m_database.delete("Form", "sDate like ?", new String[]{sDate}) > 0;
    }

    /**
     * Assumes m_database is non-null. Its only caller, savePoolForm, has already checked this.
     */
    private boolean existPoolForm(final Date date) {
        String sDate = (DataSQLiteDbHelper._sdf.format(date));
        // Only the sDate column is requested, because the method needs to know whether a row
        // exists and never reads its other values.
        Cursor cursor = m_database.query("Form", new String[]{"sDate"},
                "sDate like ?", new String[]{sDate},null, null, null);

        // moveToFirst succeeds when at least one row matched. The result is saved before close so
        // the cursor can be released in every case.
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * SQLiteDatabase.insert returns -1 when the insert fails, which this method maps to false. Any
     * row id of zero or above counts as success.
     */
    private boolean createPoolForm(final PoolForm poolForm){
        ContentValues values = this.valuesFromEntity(poolForm);
        long id = m_database.insert("Form", null, values);
        if (id < 0){
            return false;
        }
        return true;
    }


    /**
     * Rewrites every row whose sDate matches the form's date with the values from
     * valuesFromEntity. It returns true when one or more rows changed.
     */
    private boolean updatePoolForm(final PoolForm poolForm){
        ContentValues values = this.valuesFromEntity(poolForm);
        String sDate = (DataSQLiteDbHelper._sdf.format(poolForm.getDate()));
        // Columns left out of the ContentValues keep their stored values. This means an existing
        // sent date or JSON parameter text survives an update that does not supply a new one.
        int result = m_database.update("Form",values,
                "sDate like ?",new String[] { sDate });

        return result > 0;
    }


    /**
     * Builds the column map shared by insert and update. The sDate value written here is the same
     * text that existPoolForm, updatePoolForm and removePoolForm later match against.
     */
    private ContentValues valuesFromEntity(final @NonNull PoolForm poolForm){

        ContentValues values = new ContentValues();
        values.put("sDate", DataSQLiteDbHelper._sdf.format(poolForm.getDate()));
        // The draft flag is stored as the integer 1 or 0. cursorToEntity treats only 1 as a draft.
        values.put("bBorrador", poolForm.isDraft()? 1 : 0);
        values.put("sVaso", poolForm.getVaso());
        values.put("sPuntoToma", poolForm.getPuntoToma());

        // When there is no sent date, the column is left out entirely instead of being written as
        // NULL. On insert the column then takes the table's default, and on update the old value
        // stays in place.
        if(poolForm.getDateSentToServer() != null )
            values.put("sDateSentToserver", DataSQLiteDbHelper._sdf.format(poolForm.getDateSentToServer()));


        // When the form has no parameters, jsonParameters is not written at all. A new row then
        // reads back through the fixed-column branch of cursorToEntity whenever that column is
        // NULL or empty.
        if (poolForm.hasParameters()){
            // The list is wrapped in a VasoParameterValueList so that the JSON has the same shape
            // that cursorToEntity parses with VasoParameterValueList.class.
            VasoParameterValueList vasoParameterValueList = new VasoParameterValueList(poolForm.getVasoParameterValueList());
            Gson gson = new GsonBuilder().create();
            String sParameters = gson.toJson(vasoParameterValueList);
            values.put("jsonParameters", sParameters);
        }

        return values;
    }



    /**
     * Converts the current cursor row into a PoolForm. It returns null instead of throwing when
     * anything fails: a missing column, malformed JSON, or an unparseable date. Every failure is
     * logged.
     */
    private @Nullable PoolForm cursorToEntity(Cursor cursor){
        PoolForm poolForm = null;
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no column
            // with that name. The catch below turns that into a null result, so a query used here
            // must include all of these columns.
            String sFecha = cursor.getString(cursor.getColumnIndexOrThrow("sDate"));
            String vaso = cursor.getString(cursor.getColumnIndexOrThrow("sVaso"));
            int draft = cursor.getInt(cursor.getColumnIndexOrThrow("bBorrador"));
            String sDateSentToServer = cursor.getString(cursor.getColumnIndexOrThrow("sDateSentToserver"));
            String sJsonVasoFuncionamientoParameters = cursor.getString(cursor.getColumnIndexOrThrow("jsonParameters"));
            String puntoToma = cursor.getString(cursor.getColumnIndexOrThrow("sPuntoToma"));

            VasoParameterValueList vasoParameterValueList = null;
            // Both a NULL value and an empty string send the row to the fixed-column branch below.
            // Only non-empty text is handed to Gson.
            if (sJsonVasoFuncionamientoParameters != null && !sJsonVasoFuncionamientoParameters.isEmpty()){
                Gson gson = new GsonBuilder().create();
                // If the text is not valid JSON for VasoParameterValueList, Gson throws, and the
                // whole row comes back as null.
                vasoParameterValueList = gson.fromJson(sJsonVasoFuncionamientoParameters, VasoParameterValueList.class);
            }else{
                // Rows without JSON parameters: build the list from the fixed per-parameter columns
                ArrayList<VasoParameterValue> lstVasoParameterValue = new ArrayList<>();

                VasoParameter vasoParameter;
                VasoParameterValue vasoParameterValue;
                // Each numeric column is read as a double and then turned into text for
                // VasoParameterValue. For example, a stored 7.2 becomes "7.2", and a stored
                // integer 25 becomes "25.0". Every column named in this branch must exist, or the
                // row is dropped through the catch.
                double temperaturaClimatizada = cursor.getDouble(cursor.getColumnIndexOrThrow("fTemClimatizada"));
                // The parameter key is passed as both of the first two arguments and the type as
                // "numeric". The other constructor arguments are left null for every parameter
                // built in this branch.
                vasoParameter = new VasoParameter("temperatura_vasos_climatizados","temperatura_vasos_climatizados",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(temperaturaClimatizada));
                lstVasoParameterValue.add(vasoParameterValue);

                double bromo = cursor.getDouble(cursor.getColumnIndexOrThrow("fBromo"));
                vasoParameter = new VasoParameter("bromo","bromo",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(bromo));
                lstVasoParameterValue.add(vasoParameterValue);

                double cloroLibre= cursor.getDouble(cursor.getColumnIndexOrThrow("fCloroLibre"));
                vasoParameter = new VasoParameter("cloro_libre","cloro_libre",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(cloroLibre));
                lstVasoParameterValue.add(vasoParameterValue);

                double cloroCombinado = cursor.getDouble(cursor.getColumnIndexOrThrow("fCloroComb"));
                vasoParameter = new VasoParameter("cloro_combinado","cloro_combinado",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(cloroCombinado));
                lstVasoParameterValue.add(vasoParameterValue);

                // Unlike the columns around it, transparencia is read as a string. It is then
                // passed through String.valueOf while still being typed "numeric".
                String transparencia = cursor.getString(cursor.getColumnIndexOrThrow("sTransparencia"));
                vasoParameter = new VasoParameter("transparencia","transparencia",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(transparencia));
                lstVasoParameterValue.add(vasoParameterValue);

                double ph = cursor.getDouble(cursor.getColumnIndexOrThrow("fPh"));
                vasoParameter = new VasoParameter("ph","ph",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(ph));
                lstVasoParameterValue.add(vasoParameterValue);

                double turbidez = cursor.getDouble(cursor.getColumnIndexOrThrow("fTurbidez"));
                vasoParameter = new VasoParameter("turbidez","turbidez",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(turbidez));
                lstVasoParameterValue.add(vasoParameterValue);

                double tiempoRec = cursor.getDouble(cursor.getColumnIndexOrThrow("fTiempoRecirculacion"));
                vasoParameter = new VasoParameter("tiempo_recirculacion","tiempo_recirculacion",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(tiempoRec));
                lstVasoParameterValue.add(vasoParameterValue);

                double humedadRelativa = cursor.getDouble(cursor.getColumnIndexOrThrow("fHumedadRel"));
                vasoParameter = new VasoParameter("humedad_relativa","humedad_relativa",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(humedadRelativa));
                lstVasoParameterValue.add(vasoParameterValue);

                // The parameter key does not have to match the column name. Here fCO2interior maps
                // to co2in, and the key is what ends up in the rebuilt list.
                double co2Interior = cursor.getDouble(cursor.getColumnIndexOrThrow("fCO2interior"));
                vasoParameter = new VasoParameter("co2in","co2in",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(co2Interior));
                lstVasoParameterValue.add(vasoParameterValue);

                double co2Exterior = cursor.getDouble(cursor.getColumnIndexOrThrow("fCO2exterior"));
                vasoParameter = new VasoParameter("co2ex","co2ex",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(co2Exterior));
                lstVasoParameterValue.add(vasoParameterValue);

                double temperaturaAmbiente = cursor.getDouble(cursor.getColumnIndexOrThrow("fTempAmbiente"));
                vasoParameter = new VasoParameter("temperatura_ambiente","temperatura_ambiente",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(temperaturaAmbiente));
                lstVasoParameterValue.add(vasoParameterValue);


                double potencial_redox = cursor.getDouble(cursor.getColumnIndexOrThrow("fRedox"));
                vasoParameter = new VasoParameter("potencial_redox","potencial_redox",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(potencial_redox));
                lstVasoParameterValue.add(vasoParameterValue);


                double acido_isocianurico = cursor.getDouble(cursor.getColumnIndexOrThrow("fAcIsocianurico"));
                vasoParameter = new VasoParameter("acido_isocianurico","acido_isocianurico",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(acido_isocianurico));
                lstVasoParameterValue.add(vasoParameterValue);


                double lab_scherichia = cursor.getDouble(cursor.getColumnIndexOrThrow("fScherichia"));
                vasoParameter = new VasoParameter("lab_scherichia","lab_scherichia",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(lab_scherichia));
                lstVasoParameterValue.add(vasoParameterValue);


                double lab_legionella = cursor.getDouble(cursor.getColumnIndexOrThrow("fLegionella"));
                vasoParameter = new VasoParameter("lab_legionella","lab_legionella",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(lab_legionella));
                lstVasoParameterValue.add(vasoParameterValue);


                double lab_pseudomonas = cursor.getDouble(cursor.getColumnIndexOrThrow("fPseudonomas"));
                vasoParameter = new VasoParameter("lab_pseudomonas","lab_pseudomonas",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(lab_pseudomonas));
                lstVasoParameterValue.add(vasoParameterValue);


                double aluminio = cursor.getDouble(cursor.getColumnIndexOrThrow("fAluminio"));
                vasoParameter = new VasoParameter("aluminio","aluminio",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(aluminio));
                lstVasoParameterValue.add(vasoParameterValue);


                double cobre = cursor.getDouble(cursor.getColumnIndexOrThrow("fCobre"));
                vasoParameter = new VasoParameter("cobre","cobre",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(cobre));
                lstVasoParameterValue.add(vasoParameterValue);


                double hierro = cursor.getDouble(cursor.getColumnIndexOrThrow("fHierro"));
                vasoParameter = new VasoParameter("hierro","hierro",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(hierro));
                lstVasoParameterValue.add(vasoParameterValue);


                double nitratos = cursor.getDouble(cursor.getColumnIndexOrThrow("fNitratos"));
                vasoParameter = new VasoParameter("nitratos","nitratos",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(nitratos));
                lstVasoParameterValue.add(vasoParameterValue);


                double nitritos = cursor.getDouble(cursor.getColumnIndexOrThrow("fNitritos"));
                vasoParameter = new VasoParameter("nitritos","nitritos",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(nitritos));
                lstVasoParameterValue.add(vasoParameterValue);


                double plata = cursor.getDouble(cursor.getColumnIndexOrThrow("fPlata"));
                vasoParameter = new VasoParameter("plata","plata",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(plata));
                lstVasoParameterValue.add(vasoParameterValue);


                double plomo = cursor.getDouble(cursor.getColumnIndexOrThrow("fPlomo"));
                vasoParameter = new VasoParameter("plomo","plomo",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(plomo));
                lstVasoParameterValue.add(vasoParameterValue);


                double amoniaco = cursor.getDouble(cursor.getColumnIndexOrThrow("fAmoniaco"));
                vasoParameter = new VasoParameter("amoniaco","amoniaco",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(amoniaco));
                lstVasoParameterValue.add(vasoParameterValue);


                double conductividad = cursor.getDouble(cursor.getColumnIndexOrThrow("fConductividad"));
                vasoParameter = new VasoParameter("conductividad","conductividad",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(conductividad));
                lstVasoParameterValue.add(vasoParameterValue);


                double tensioactivas = cursor.getDouble(cursor.getColumnIndexOrThrow("fTensioactividad"));
                vasoParameter = new VasoParameter("tensioactivas","tensioactivas",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(tensioactivas));
                lstVasoParameterValue.add(vasoParameterValue);


                // This column is read as a raw string and used unchanged as the selected value. It
                // is expected to match one of the option values "1" or "0" defined just below.
                String espumas_grasas = cursor.getString(cursor.getColumnIndexOrThrow("fEspumaGrasas"));
                vasoParameter = new VasoParameter("espumasgrasas","espumasgrasas",null,null,null, null, "select");
                // The two options are created here on every read because the fixed columns carry
                // no option metadata. The JSON branch instead gets its options from the stored
                // JSON.
                ArrayList<VasoParameterSelectOption> lstSelectOptions = new ArrayList<>(Arrays.asList(new VasoParameterSelectOption[]{
                        new VasoParameterSelectOption("Si, hay espumas","1"),
                        new VasoParameterSelectOption("No, no hay espumas","0")
                }));
                vasoParameter.setSelectOptions(lstSelectOptions);
                vasoParameterValue = new VasoParameterValue(vasoParameter, espumas_grasas);
                lstVasoParameterValue.add(vasoParameterValue);

                double langelier = cursor.getDouble(cursor.getColumnIndexOrThrow("fLangelier"));
                vasoParameter = new VasoParameter("langelier","langelier",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(langelier));
                lstVasoParameterValue.add(vasoParameterValue);


                // Free-text columns become "text_area" parameters with a maximum length of 512,
                // and their string is used as the value without conversion.
                String olor = cursor.getString(cursor.getColumnIndexOrThrow("sOlor"));
                vasoParameter = new VasoParameter("olor","olor",null,null,null, null, "text_area");
                vasoParameter.setMaxTextAreaLength(512);
                vasoParameterValue = new VasoParameterValue(vasoParameter, olor);
                lstVasoParameterValue.add(vasoParameterValue);


                String color = cursor.getString(cursor.getColumnIndexOrThrow("sColor"));
                vasoParameter = new VasoParameter("color","color",null,null,null, null, "text_area");
                vasoParameter.setMaxTextAreaLength(512);
                vasoParameterValue = new VasoParameterValue(vasoParameter, color);
                lstVasoParameterValue.add(vasoParameterValue);


                double biguanidas = cursor.getDouble(cursor.getColumnIndexOrThrow("fBiguanidas"));
                vasoParameter = new VasoParameter("biguanidas","biguanidas",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(biguanidas));
                lstVasoParameterValue.add(vasoParameterValue);


                // The column fHidantonina maps to the key hidantoina. Any rename on either side
                // has to keep this pairing.
                double hidantoina = cursor.getDouble(cursor.getColumnIndexOrThrow("fHidantonina"));
                vasoParameter = new VasoParameter("hidantoina","hidantoina",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(hidantoina));
                lstVasoParameterValue.add(vasoParameterValue);


                double ozono = cursor.getDouble(cursor.getColumnIndexOrThrow("fOzono"));
                vasoParameter = new VasoParameter("ozono","ozono",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(ozono));
                lstVasoParameterValue.add(vasoParameterValue);


                double bacaerobias_22 = cursor.getDouble(cursor.getColumnIndexOrThrow("fBacaerobicas22"));
                vasoParameter = new VasoParameter("bacaerobias22","bacaerobias22",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(bacaerobias_22));
                lstVasoParameterValue.add(vasoParameterValue);


                double bacaerobias_37 = cursor.getDouble(cursor.getColumnIndexOrThrow("fBacaerobicas37"));
                vasoParameter = new VasoParameter("bacaerobias37","bacaerobias37",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(bacaerobias_37));
                lstVasoParameterValue.add(vasoParameterValue);


                double baccoliformes = cursor.getDouble(cursor.getColumnIndexOrThrow("fBaccoliformes"));
                vasoParameter = new VasoParameter("baccoliformes","baccoliformes",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(baccoliformes));
                lstVasoParameterValue.add(vasoParameterValue);


                // The column fEstereococosInt maps to the key estereococosint. The local variable
                // name plays no part in that mapping.
                double estreptocos_fecales = cursor.getDouble(cursor.getColumnIndexOrThrow("fEstereococosInt"));
                vasoParameter = new VasoParameter("estereococosint","estereococosint",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(estreptocos_fecales));
                lstVasoParameterValue.add(vasoParameterValue);


                double protozoos = cursor.getDouble(cursor.getColumnIndexOrThrow("fProtozs"));
                vasoParameter = new VasoParameter("protozoos","protozoos",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(protozoos));
                lstVasoParameterValue.add(vasoParameterValue);


                double salmonellas = cursor.getDouble(cursor.getColumnIndexOrThrow("fSalmonelias"));
                vasoParameter = new VasoParameter("salmonellasp","salmonellasp",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(salmonellas));
                lstVasoParameterValue.add(vasoParameterValue);


                double staphylococcus = cursor.getDouble(cursor.getColumnIndexOrThrow("fStaphyloccocus"));
                vasoParameter = new VasoParameter("staphylococcus","staphylococcus",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(staphylococcus));
                lstVasoParameterValue.add(vasoParameterValue);


                double streptococos = cursor.getDouble(cursor.getColumnIndexOrThrow("fStreptococos"));
                vasoParameter = new VasoParameter("streptococos","streptococos",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(streptococos));
                lstVasoParameterValue.add(vasoParameterValue);


                double trihalometanos = cursor.getDouble(cursor.getColumnIndexOrThrow("fTrinalometanos"));
                vasoParameter = new VasoParameter("trihalometanos","trihalometanos",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(trihalometanos));
                lstVasoParameterValue.add(vasoParameterValue);


                double cloraminas = cursor.getDouble(cursor.getColumnIndexOrThrow("fCloraminas"));
                vasoParameter = new VasoParameter("cloraminas","cloraminas",null,null,null, null, "numeric");
                vasoParameterValue = new VasoParameterValue(vasoParameter, String.valueOf(cloraminas));
                lstVasoParameterValue.add(vasoParameterValue);


                // The parameters appear in the rebuilt list in the order of the add calls above.
                // The result is wrapped the same way as in the JSON branch, so PoolForm receives
                // the same type from either branch.
                vasoParameterValueList = new VasoParameterValueList(lstVasoParameterValue);

            }


            // _sdf must be able to parse the text it wrote in valuesFromEntity. A ParseException
            // here is caught below, and the row comes back as null.
            Date date = DataSQLiteDbHelper._sdf.parse(sFecha);
            poolForm = new PoolForm(date, vaso, puntoToma, vasoParameterValueList);
            // Any stored value other than 1, including 0, marks the form as not a draft.
            poolForm.setDraft(draft == 1);
            // A NULL sent date leaves the form without one, which matches the IS NULL test in
            // getListPoolFormsPendingToSend.
            if (sDateSentToServer != null){
                Date dateSent = DataSQLiteDbHelper._sdf.parse(sDateSentToServer);
                poolForm.setDateSentToServer(dateSent);
            }

        } catch (Exception e) {
            // Logs the first column of the failing row as an identifier before logging the
            // exception message. The method then returns null, and the list readers skip that row.
            Log.e(TAG_LOG, "cursorToEntity() error reading data from data base " +
                    cursor.getString(0));
            Log.e(TAG_LOG, "cursorToEntity() error " +
                    e.getMessage());
        }

        // The result is non-null only when every step inside the try finished, because poolForm is
        // assigned only after the date has parsed.
        return poolForm;

    }

}
