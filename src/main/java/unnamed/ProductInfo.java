/*
 * Holds one product's billing code, destination, text, limits and priority as public fields, with
 * no logic of its own.
 */
package unnamed;

public final class ProductInfo {
    public String code;
    public String destination;
    public String content;
    public String description;
    public String shortCode;
    public int maxLength;
    public int priority;
}
