/*
 * Holds a text label together with an integer minimum and maximum, which both start at zero. The
 * fields are set and read only through plain setters and getters.
 */
package su.zenlebex.client.service;

public class LabeledRange {
    private Integer minValue;
    private Integer maxValue;
    private String label;
    private boolean enabled;

    /**
     * Мин и макс значение заполнены нулями
     */
    public LabeledRange(String label){
        enabled = false;
        minValue=0;
        maxValue=0;
        setLabel(label);
    }

    public Integer getMinValue() {
        return minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The setters accept null and do not check that the minimum stays at or below the maximum.
     */
    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
