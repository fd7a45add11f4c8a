/*
 * Holds one violation type's fine schedule and text, and works out payment figures from it. The
 * base cost and three overdue tiers, each made of a cost and an increment, are set one by one. The
 * derived getters read only the base cost and the first tier, except the maximum-days getter,
 * which compares all three increments. The currency, description and code-by-law getters return an
 * empty string in place of null.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class ViolationTypeItem extends GeneralItem {

    private int id;

    /** the violation name **/
    private String name;

    /**the lot id **/
    private int lotId;

    /**the violation code by law text **/
    private String codeByLaw;

    /** the amount owed for an overdue offence **/
    private float costOverdue1;

    /** how frequently the overdue cost occurs **/
    private float overdueIncrement1;

    /** the amount owed for an overdue offence **/
    private float costOverdue2;

    /** how frequently the overdue cost occurs **/
    private float overdueIncrement2;

    /** the amount owed for an overdue offence **/
    private float costOverdue3;

    /** how frequently the overdue cost occurs **/
    private float overdueIncrement3;

    /** the base cost of the offense **/
    private float cost;

    /** the currency symbol **/
    private String currencySymbol;

    /** the currency code **/
    private String currencyCode;

    /** description of the violation **/
    private String description;

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return getNotNull(name);
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setLotId(int id){ this.lotId = id; }

    public int getlotId(){ return lotId; }

    /**
     * The unsuffixed overdue setter and getter work on costOverdue1, the first tier, which is the
     * tier getAmoutDue reads.
     */
    public void setCostOverdue(float costOverdue) {
        costOverdue1 = costOverdue;
    }

    public float getCostOverdue() {
        return costOverdue1;
    }

    /**
     * Sets the first tier increment; a value above zero is what turns on the early payment figures
     * below.
     */
    public void setOverdueIncrement(float overdueIncrement){
        overdueIncrement1 = overdueIncrement;
    }

    public float getOverdueIncrement(){
        return overdueIncrement1;
    }

    public void setCostOverdue2(float costOverdue){
        costOverdue2 = costOverdue;
    }

    public float getCostOverdue2(){
        return costOverdue2;
    }

    public void setOverdueIncrement2(float overdueIncrement){
        overdueIncrement2 = overdueIncrement;
    }

    public float getOverdueIncrement2() {
        return overdueIncrement2;
    }

    public void setCostOverdue3(float costOverdue){
        costOverdue3 = costOverdue;
    }

    public float getCostOverdue3(){
        return costOverdue3;
    }

    public void setOverdueIncrement3(float overdueIncrement){
        overdueIncrement3 = overdueIncrement;
    }

    public float getOverdueIncrement3() {
        return overdueIncrement3;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public float getCost() {
        return this.cost;
    }

    /**
     * Returns the first overdue tier cost when it is above zero, else the base cost. With cost 50
     * and costOverdue1 75 it gives 75; with costOverdue1 0 it gives 50. Tiers 2 and 3 are never
     * consulted.
     */
    public float getAmoutDue(){

        if(costOverdue1 > 0.0)
            return costOverdue1;

        return cost;
    }

    /**
     * Early payment applies only when the first increment is positive. With overdueIncrement1 14
     * and cost 50 this returns 50; with overdueIncrement1 0 it returns 0 whatever the cost.
     */
    public float getEarlyPaymentAmount(){

        if(overdueIncrement1 > 0.0)
            return this.cost;

        return 0;
    }

    /**
     * Returns overdueIncrement1 only when it is positive, so a zero or negative increment yields 0
     * days.
     */
    public float getEarlyPaymentDays(){

        if(overdueIncrement1 > 0.0)
            return overdueIncrement1;

        return 0;
    }

    /**
     * Largest of the three increments, so 14, 30 and 0 give 30. Values are not clamped, so if all
     * three are negative the result is negative.
     */
    public float getMaximumPaymentDays(){
        return Math.max(Math.max(overdueIncrement1, overdueIncrement2), overdueIncrement3);
    }

    public void setCurrencySymbol(String currencySymbol)
    {
        this.currencySymbol = currencySymbol;
    }

    public String getCurrencySymbol()
    {
        return currencySymbol == null ? "" : currencySymbol;
    }

    public void setCurrencyCode(String currencyCode)
    {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode()
    {
        return currencyCode == null ? "" : currencyCode;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description == null ? "" : description;
    }

    public void setCodeByLaw(String codeByLaw)
    {
        // Null is stored as an empty string here, so the getter's null check only matters while
        // the field still holds its initial null.
        this.codeByLaw = codeByLaw == null ? "" : codeByLaw;
    }

    public String getCodeByLaw()
    {
        return codeByLaw == null ? "" : codeByLaw;
    }
}
