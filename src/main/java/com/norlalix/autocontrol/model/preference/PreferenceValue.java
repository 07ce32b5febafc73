/*
 * Holds one editable preference field: its label, current string value, data type, units,
 * placeholder, code and an optional error or warning message. For select fields it keeps a list of
 * options. The descriptions of those options are shown and their values are stored, and the index
 * of the chosen option is cached in iSelectedOption. setValueAndNotify updates the value, finds
 * the matching option again and calls the registered listener. getPositionSelectedOption and
 * getOptionLabel read the cached index back.
 */
package com.norlalix.autocontrol.model.preference;

import java.util.List;

public class PreferenceValue {

    public String label;
    public String value;
    private String error;
    private boolean warningError;
    public EnumUserDataType eType;
    public String units;
    private String placeHolder;
    /**
     * Null means no option index has been resolved yet; getPositionSelectedOption fills it lazily,
     * and setSelectedOption(null) clears it so the next lookup scans the list again.
     */
    private Integer iSelectedOption;
    public List<PreferenceOption> listOptions;
    public PreferenceValueListener listener;
    private String code;

    public enum EnumUserDataType{
        text,
        text_area,
        number_float,
        select,
        unknonw
    }

    public PreferenceValue(String label, String value, String code, EnumUserDataType eType, String units, String placeHolder){
        this.label = label;
        this.value = value;
        this.eType = eType;
        this.units = units;
        this.placeHolder = placeHolder;
        this.code = code;
    }

    public void setListOptions(List<PreferenceOption> listOptions){
        this.listOptions = listOptions;
    }

    /**
     * isWarning decides whether the message blocks: containsErrors ignores a warning but reports
     * any non-warning message that is not empty.
     */
    public void setError(String error, boolean isWarning){
        this.error = error;
        this.warningError = isWarning;
    }

    public String getError() {
        return error;
    }

    public boolean isWarningError() {
        return warningError;
    }

    public void setOnValueChangedListener(PreferenceValueListener listener){
        this.listener = listener;
    }

    /**
     * Returns option descriptions in list order, so index i here matches index i in getOptionValue
     * and getPositionSelectedOption; listOptions must already be set.
     */
    public String[] getOptionsArray(){
        String arrayOptions[] = new String[listOptions.size()];
        for(int i=0;i<listOptions.size();i++){
            arrayOptions[i] = listOptions.get(i).description;
        }
        return arrayOptions;
    }

    /**
     * Returns -1 unless eType is select and some option's value equals value; if several
     * match, the last one is kept. The result is cached in iSelectedOption, so later changes to
     * value are not looked up again.
     */
    public int getPositionSelectedOption(){

        if(this.eType == EnumUserDataType.select){
            if(iSelectedOption == null){
                for(int i=0;i<listOptions.size();i++){
                    if(listOptions.get(i).value.equals(value)){
                        iSelectedOption = i;
                    }
                }
            }
            if(iSelectedOption != null){
                return iSelectedOption;
            }
        }
        return -1;
    }

    public void setSelectedOption(Integer iSelectedOption){
        this.iSelectedOption = iSelectedOption;
    }

    public String getOptionValue(int iPosition) throws IndexOutOfBoundsException{
        return listOptions.get(iPosition).value;
    }

    public boolean containsErrors(){
        return error != null && error.length() > 0 && !warningError;
    }

    public String getCode() {
        return code;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the description of the cached option only when the index is set and inside the list
     * bounds; otherwise, for example when the value matched no option, it returns an empty string.
     */
    public String getOptionLabel() {
        if(iSelectedOption != null && listOptions != null && iSelectedOption >= 0 && iSelectedOption < listOptions.size()) {
            return listOptions.get(iSelectedOption).description;
        }
        return "";
    }

    public boolean isValueEmpty(){
        return this.value == null || this.value.length() == 0;
    }

    /**
     * Set new value of this preference and notify listener
     */
    public void setValueAndNotify(final String newValue){
        this.value = newValue;
        // The search stops at the first option whose value equals newValue, so with duplicate
        // values the first index wins; if none matches, the index stays null.
        if(listOptions != null) {
            setSelectedOption(null);
            for (int i = 0; i < listOptions.size(); i++) {
                if(listOptions.get(i).value.equals(newValue)){
                    setSelectedOption(i);
                    break;
                }
            }
        }
        // The listener receives the stored value, the resolved index or null, and -1 as the
        // counter; its boolean result is not used here.
        if(listener != null){
            listener.onValueChanged(value,iSelectedOption,-1);
        }
    }

    public interface PreferenceValueListener{
        public boolean onValueChanged(String newValue, Integer iNewPosition, int counter);
    }
}
