// Stand-in for the GetSocial SDK's PurchaseData (SDK not served): a purchase and the product
// details added to it. The with* methods change this object and return it.
package im.getsocial.sdk.iap;

public final class PurchaseData {

    public enum ProductType { ITEM, SUBSCRIPTION }

    private final String productId;
    private float price;
    private String productTitle;
    private String priceCurrency;
    private ProductType productType;

    public PurchaseData(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public float getPrice() {
        return price;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public ProductType getProductType() {
        return productType;
    }

    public PurchaseData withPrice(float price) {
        this.price = price;
        return this;
    }

    public PurchaseData withProductTitle(String productTitle) {
        this.productTitle = productTitle;
        return this;
    }

    public PurchaseData withPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
        return this;
    }

    public PurchaseData withProductType(ProductType productType) {
        this.productType = productType;
        return this;
    }
}
