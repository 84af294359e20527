/*
 * Bill types a collection job can handle, each with a numeric index, a lowercase key and a Chinese
 * label, read through the ValuedEnum getters; indexes run 1 to 5 in declaration order.
 */
package com.calnelor.bean.enums;

/**
 * 单据类型
 */
public enum BillTypeEnum implements ValuedEnum<Integer> {

    ORDER(1, "order", "订单"),
    RECEIPT(2, "receipt", "收货单"),
    RETURN(3, "return", "退货单"),
    SALES(4, "sales", "销售"),
    STOCK(5, "stock", "库存");

    private final int index;
    private final String key;
    private final String label;

    BillTypeEnum(int index, String key, String label) {
        this.index = index;
        this.key = key;
        this.label = label;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
