package com.norlalix.autocontrol.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norlalix.autocontrol.model.Vaso;
import com.norlalix.autocontrol.model.VasoParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vasos of the last login, so that forms can be filled in offline. Only the codes of a vaso's
 * parameters are kept; they are rebuilt with VasoParameter.getVasoParameterForCode.
 */
public class VasoDataSource extends AbstractDataSource {
    private static final String PARAMETERS_SEPARATOR = ",";

    public VasoDataSource(Context context) {
        super(context, null);
    }

    /**
     * Replaces the stored vasos with the given ones. Returns false when the database is not open
     * or a vaso can't be written, and then the stored vasos stay as they were.
     */
    public boolean saveItems(@NonNull List<Vaso> listVasos) {
        if (m_database == null) {
            return false;
        }
        m_database.beginTransaction();
        try {
            m_database.delete(DataSQLiteDbHelper.TABLE_VASO, null, null);
            for (Vaso vaso : listVasos) {
                if (m_database.insert(DataSQLiteDbHelper.TABLE_VASO, null, valuesFromEntity(vaso)) < 0) {
                    return false;
                }
            }
            m_database.setTransactionSuccessful();
            return true;
        } finally {
            m_database.endTransaction();
        }
    }

    /**
     * Returns null when the database is not open.
     */
    public List<Vaso> getListVasos() {
        if (m_database == null) {
            return null;
        }
        List<Vaso> list = new ArrayList<>();
        Cursor cursor = m_database.query(DataSQLiteDbHelper.TABLE_VASO, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            list.add(cursorToEntity(cursor));
        }
        cursor.close();
        return list;
    }

    private ContentValues valuesFromEntity(Vaso vaso) {
        List<String> codes = new ArrayList<>();
        if (vaso.getParameters() != null) {
            for (VasoParameter parameter : vaso.getParameters()) {
                codes.add(parameter.getCode());
            }
        }
        ContentValues values = new ContentValues();
        values.put(DataSQLiteDbHelper.COL_VASO_ID, vaso.getId());
        values.put(DataSQLiteDbHelper.COL_VASO_LABEL, vaso.getLabel());
        values.put(DataSQLiteDbHelper.COL_VASO_TIPO, vaso.getTipo());
        values.put(DataSQLiteDbHelper.COL_VASO_TRATAMIENTO, vaso.getTratamiento());
        values.put(DataSQLiteDbHelper.COL_VASO_PARAMETERS, TextUtils.join(PARAMETERS_SEPARATOR, codes));
        return values;
    }

    private Vaso cursorToEntity(Cursor cursor) {
        ArrayList<VasoParameter> parameters = new ArrayList<>();
        String sCodes = cursor.getString(cursor.getColumnIndexOrThrow(DataSQLiteDbHelper.COL_VASO_PARAMETERS));
        if (!TextUtils.isEmpty(sCodes)) {
            for (String code : sCodes.split(PARAMETERS_SEPARATOR)) {
                // Unknown codes give no parameter and are left out
                VasoParameter parameter = VasoParameter.getVasoParameterForCode(code);
                if (parameter != null) {
                    parameters.add(parameter);
                }
            }
        }
        return new Vaso(cursor.getInt(cursor.getColumnIndexOrThrow(DataSQLiteDbHelper.COL_VASO_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(DataSQLiteDbHelper.COL_VASO_LABEL)),
                cursor.getString(cursor.getColumnIndexOrThrow(DataSQLiteDbHelper.COL_VASO_TIPO)),
                cursor.getString(cursor.getColumnIndexOrThrow(DataSQLiteDbHelper.COL_VASO_TRATAMIENTO)),
                parameters);
    }
}
