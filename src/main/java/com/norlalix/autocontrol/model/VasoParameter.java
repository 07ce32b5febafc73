/*
 * Describes one measured parameter of a vaso: its code, display name, input type and two optional
 * ranges, a recommended one checked by isWarning and a close range checked by isError. Instances
 * come from Gson with the server's keys, from the constructor, or from getVasoParameterForCode,
 * which gives each known code a bare parameter with no limits. VasoParameterValue extends it to
 * carry an entered value, and Vaso.getParameter and VasoParameterValueList.getValue find entries
 * by comparing getCode.
 */
package com.norlalix.autocontrol.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VasoParameter {

    /**
     * The measurement code is the key every lookup compares with equals, so it must match exactly,
     * case included.
     */
    @Expose
    @SerializedName("cod_medicion")
    private String code;

    @Expose
    @SerializedName("parametro")
    private String name;

    /**
     * Close limits are boxed Doubles: a null bound means no check on that side in isError.
     */
    @Expose
    @SerializedName("min_cierre")
    private Double minCloseVaso;

    @Expose
    @SerializedName("max_cierre")
    private Double maxCloseVaso;

    /**
     * Recommended limits, also nullable, feed isWarning in the same way.
     */
    @Expose
    @SerializedName("min")
    private Double minRecommended;

    @Expose
    @SerializedName("max")
    private Double maxRecommended;

    @Expose
    @SerializedName("placeholder")
    protected String placeholder;

    /**
     * Input kind; getVasoParameterForCode uses "numeric", "select" and "text_area".
     */
    @Expose
    @SerializedName("tipo_input")
    private String type;

    /**
     * Boxed so an absent key stays null, meaning no length was given.
     */
    @Expose
    @SerializedName("tex_area_max_length")
    private Integer maxTextAreaLength;

    @Expose
    @SerializedName("select_opciones")
    private ArrayList<VasoParameterSelectOption> selectOptions;

    /**
     * Takes the recommended limits before the close limits, which is not the order the fields are
     * declared in. Check the argument order when you add a call. placeholder, maxTextAreaLength
     * and selectOptions stay null.
     */
    public VasoParameter(String code,
                         String parametro,
                         Double minRecommended,
                         Double maxRecommended,
                         Double minCloseVaso,
                         Double maxCloseVaso,
                         String type) {
        this.code = code;
        this.name = parametro;
        this.minCloseVaso = minCloseVaso;
        this.maxCloseVaso = maxCloseVaso;
        this.minRecommended = minRecommended;
        this.maxRecommended = maxRecommended;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Name, select options and text area length are the only settable fields; code, limits and
     * type are fixed once the object is built.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The limit getters return the boxed value, which may be null; unboxing it into a double
     * without a check throws NullPointerException.
     */
    public Double getMinRecommended() {
        return minRecommended;
    }

    public Double getMinCloseVaso() {
        return minCloseVaso;
    }

    public Double getMaxRecommended() {
        return maxRecommended;
    }

    public Double getMaxCloseVaso() {
        return maxCloseVaso;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getType() {
        return type;
    }

    public Integer getMaxTextAreaLength() {
        return maxTextAreaLength;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller reach this
     * parameter.
     */
    public ArrayList<VasoParameterSelectOption> getSelectOptions() {
        return selectOptions;
    }

    public void setSelectOptions(ArrayList<VasoParameterSelectOption> selectOptions) {
        this.selectOptions = selectOptions;
    }

    public void setMaxTextAreaLength(Integer maxTextAreaLength) {
        this.maxTextAreaLength = maxTextAreaLength;
    }

    // Outside the recommended range
    public boolean isWarning(double value) {
        // Comparisons are strict, so a value equal to a bound is not a warning; with min 7.2 and
        // max 7.8, the value 7.8 returns false and 7.9 returns true. Either bound may be null and
        // is then ignored, and with both null the result is always false.
        return (maxRecommended != null && value > maxRecommended)
                || (minRecommended != null && value < minRecommended);
    }

    // Outside the range that allows the vaso to stay open
    public boolean isError(double valor) {
        // Works like isWarning but on the close limits; the two checks are independent, so with
        // recommended max 2.0 and close max 5.0 the value 3.0 is a warning only while 5.5 is both.
        return (maxCloseVaso != null && valor > maxCloseVaso)
                || (minCloseVaso != null && valor < minCloseVaso);
    }



    /**
     * Builds a parameter for a known measurement code with its name equal to the code, all four
     * limits null and a fixed input type, so isWarning and isError on the result always return
     * false. An unknown code returns null, and a null code throws NullPointerException, as
     * switching on a null String does.
     */
    public static VasoParameter getVasoParameterForCode(String code) {
        VasoParameter parameter;

        // Matching is exact and case-sensitive, so "PH" falls to the default case and returns
        // null.
        switch (code) {
            case "punto_toma":
                // A select built here has no options, so getSelectOptions returns null until
                // setSelectOptions is called.
                parameter  = new VasoParameter(code, "punto_toma", null, null, null, null, "select");
                break;
            case "temperatura_vasos_climatizados":
                // The numeric codes share one shape; only the code passed in differs between them.
                parameter = new VasoParameter(code, "temperatura_vasos_climatizados", null, null, null, null, "numeric");
                break;
            case "bromo":
                parameter = new VasoParameter(code, "bromo", null, null, null, null, "numeric");
                break;
            case "cloro_libre":
                parameter = new VasoParameter(code, "cloro_libre", null, null, null, null, "numeric");
                break;
            case "cloro_combinado":
                parameter = new VasoParameter(code, "cloro_combinado", null, null, null, null, "numeric");
                break;
            case "transparencia":
                parameter = new VasoParameter(code, "transparencia", null, null, null, null, "numeric");
                break;
            case "ph":
                parameter = new VasoParameter(code, "ph", null, null, null, null, "numeric");
                break;
            case "turbidez":
                parameter = new VasoParameter(code, "turbidez", null, null, null, null, "numeric");
                break;
            case "tiempo_recirculacion":
                parameter = new VasoParameter(code, "tiempo_recirculacion", null, null, null, null, "numeric");
                break;
            case "humedad_relativa":
                parameter = new VasoParameter(code, "humedad_relativa", null, null, null, null, "numeric");
                break;
            case "co2in":
                parameter = new VasoParameter(code, "co2in", null, null, null, null, "numeric");
                break;
            case "co2ex":
                parameter = new VasoParameter(code, "co2ex", null, null, null, null, "numeric");
                break;
            case "temperatura_ambiente":
                parameter = new VasoParameter(code, "temperatura_ambiente", null, null, null, null, "numeric");
                break;
            case "potencial_redox":
                parameter = new VasoParameter(code, "potencial_redox", null, null, null, null, "numeric");
                break;
            case "acido_isocianurico":
                parameter = new VasoParameter(code, "acido_isocianurico", null, null, null, null, "numeric");
                break;
            // The lab_ codes are also built as plain numeric inputs.
            case "lab_scherichia":
                parameter = new VasoParameter(code, "lab_scherichia", null, null, null, null, "numeric");
                break;
            case "lab_legionella":
                parameter = new VasoParameter(code, "lab_legionella", null, null, null, null, "numeric");
                break;
            case "lab_pseudomonas":
                parameter = new VasoParameter(code, "lab_pseudomonas", null, null, null, null, "numeric");
                break;
            case "aluminio":
                parameter = new VasoParameter(code, "aluminio", null, null, null, null, "numeric");
                break;
            case "cobre":
                parameter = new VasoParameter(code, "cobre", null, null, null, null, "numeric");
                break;
            case "hierro":
                parameter = new VasoParameter(code, "hierro", null, null, null, null, "numeric");
                break;
            case "nitratos":
                parameter = new VasoParameter(code, "nitratos", null, null, null, null, "numeric");
                break;
            case "nitritos":
                parameter = new VasoParameter(code, "nitritos", null, null, null, null, "numeric");
                break;
            case "plata":
                parameter = new VasoParameter(code, "plata", null, null, null, null, "numeric");
                break;
            case "plomo":
                parameter = new VasoParameter(code, "plomo", null, null, null, null, "numeric");
                break;
            case "amoniaco":
                parameter = new VasoParameter(code, "amoniaco", null, null, null, null, "numeric");
                break;
            case "conductividad":
                parameter = new VasoParameter(code, "conductividad", null, null, null, null, "numeric");
                break;
            case "tensioactivas":
                parameter = new VasoParameter(code, "tensioactivas", null, null, null, null, "numeric");
                break;
            case "espumasgrasas":
                // The second select code; like punto_toma it starts with no options.
                parameter = new VasoParameter(code, "espumasgrasas", null, null, null, null, "select");
                break;
            case "langelier":
                parameter = new VasoParameter(code, "langelier", null, null, null, null, "numeric");
                break;
            case "olor":
                // Text area parameters made here have no max length, so getMaxTextAreaLength()
                // returns null.
                parameter = new VasoParameter(code, "olor", null, null, null, null, "text_area");
                break;
            case "color":
                // Second text area code, again with a null maximum length.
                parameter = new VasoParameter(code, "color", null, null, null, null, "text_area");
                break;
            case "biguanidas":
                parameter = new VasoParameter(code, "biguanidas", null, null, null, null, "numeric");
                break;
            case "hidantoina":
                parameter = new VasoParameter(code, "hidantoina", null, null, null, null, "numeric");
                break;
            case "ozono":
                parameter = new VasoParameter(code, "ozono", null, null, null, null, "numeric");
                break;
            case "bacaerobias22":
                parameter = new VasoParameter(code, "bacaerobias22", null, null, null, null, "numeric");
                break;
            case "bacaerobias37":
                parameter = new VasoParameter(code, "bacaerobias37", null, null, null, null, "numeric");
                break;
            case "baccoliformes":
                parameter = new VasoParameter(code, "baccoliformes", null, null, null, null, "numeric");
                break;
            case "estereococosint":
                parameter = new VasoParameter(code, "estereococosint", null, null, null, null, "numeric");
                break;
            case "protozoos":
                parameter = new VasoParameter(code, "protozoos", null, null, null, null, "numeric");
                break;
            case "salmonellasp":
                parameter = new VasoParameter(code, "salmonellasp", null, null, null, null, "numeric");
                break;
            case "staphylococcus":
                parameter = new VasoParameter(code, "staphylococcus", null, null, null, null, "numeric");
                break;
            case "streptococos":
                parameter = new VasoParameter(code, "streptococos", null, null, null, null, "numeric");
                break;
            case "trihalometanos":
                parameter = new VasoParameter(code, "trihalometanos", null, null, null, null, "numeric");
                break;
            case "cloraminas":
                parameter = new VasoParameter(code, "cloraminas", null, null, null, null, "numeric");
                break;
            // Unrecognised codes land here and the caller receives null, so it must check before
            // use.
            default:
                parameter = null;
                break;
        }

        return parameter;
    }

}
