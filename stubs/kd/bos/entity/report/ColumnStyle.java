// Stand-in for the report platform's kd.bos.entity.report.ColumnStyle.
package kd.bos.entity.report;

public class ColumnStyle {
    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
