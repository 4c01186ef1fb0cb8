/*
 * Holds one name and value pair that UrlUtil.genUrl turns into a query-string field; the value is
 * encoded there, not here.
 */
package tw.com.draveren.model;

public class UrlParam {

    private String name;
    private String value;

    public UrlParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
