/*
 * Pairs a Subcategory with a SubcategoryState so both travel together, including through
 * serialization. Either part may be null; the no-argument constructor leaves both unset.
 */
package lt.priretor.InoKaunas.dom;

import java.io.Serializable;

/**
 * Subcategory, however can hold additional data
 */
public class SubcategoryWithState implements Serializable {

    private Subcategory subcategoryBase;
    private SubcategoryState stateData;

    public SubcategoryWithState(Subcategory subcategoryBase, SubcategoryState updatedData) {
        this.subcategoryBase = subcategoryBase;
        this.stateData = updatedData;
    }
    
    public SubcategoryWithState() {
        
    }

    /**
     * Shallow copy: the new object refers to the same Subcategory and SubcategoryState as base.
     */
    public SubcategoryWithState(SubcategoryWithState base) {
        this(base.getSubcategoryBase(), base.getStateData());
    }

    public Subcategory getSubcategoryBase() {
        return subcategoryBase;
    }

    public void setSubcategoryBase(Subcategory subcategoryBase) {
        this.subcategoryBase = subcategoryBase;
    }

    public SubcategoryState getStateData() {
        return stateData;
    }

    public void setStateData(SubcategoryState stateData) {
        this.stateData = stateData;
    }

    @Override
    public String toString() {
        return "SubcategoryWithState [subcategoryBase=" + subcategoryBase
                + ", stateData=" + stateData + "]";
    }

   
}
