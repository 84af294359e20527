/*
 * Catalogues supplier codes, each with a numeric index, a lookup key and a display label, and
 * serves lookups between them through static maps. At class initialization the constants are built
 * first. The static block then walks values() in declaration order to fill four LinkedHashMaps
 * (key to label, index to label, index to key, key to index) and loads a merge map from
 * ComponentConfig. Every static lookup reads those maps, so results follow declaration order and
 * exact key spelling.
 */
package com.calnelor.bean.enums;

import com.calnelor.bean.config.ComponentConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 合作商
 */
public enum SupplierConstantEnum implements ValuedEnum<Integer> {
    ANJOY(1, "anjoy", "安井"),
    WILMAR(2, "wilmar", "益海嘉里"),
    PG(3, "pg", "宝洁"),
    SWIRE(4, "swire", "太古"),
    JNJ(5, "jnj", "强生"),
    SCJOHNSON(6, "scjohnson", "庄臣"),
    ABBOTT(7, "abbott", "雅培"),
    ZESPRI(8, "zespri", "佳沛"),
    MDLZ(9, "mdlz", "亿滋"),
    NESTLE(10, "nestle", "雀巢"),
    SCHNEIDER(11, "schneider", "施耐德"),
    WALLS(12, "walls", "和路雪"),
    KIMBERLY(13, "kimberly", "金佰利"),
    METRO(14, "metro", "麦德龙"),
    KSFBEVERAGE(15, "ksfbeverage", "康师傅饮品"),
    UNILEVER(16, "unilever", "联合利华"),
    COCACOLA(17, "cocacola", "可口可乐"),
    PEPSICO(18, "pepsico", "百事食品"),
    LOCK(19, "lock", "乐扣"),
    OREAL(20, "oreal", "欧莱雅"),
    HOMELY(21, "homely", "夏商百货-好当家"),
    TOTOLE(22, "totole", "太太乐"),
    NATIONALMEDICINE(23, "nationa", "国大医药"),
    MARS(24, "mars", "玛氏食品"),
    /**
     * Index 47 is declared between 24 and 25, so the maps, getMap included, iterate it in that
     * spot rather than in numeric order.
     */
    MARSPETCARE(47, "marspetcare", "玛氏宠物"),
    PEPSIDRINK(25, "pepsidrink", "百事饮品"),
    NIKE(26, "nike", "耐克"),
    VINDA(27, "vinda", "维达"),
    NAMFU(28, "nanfu", "南孚"),
    KAO(29, "kao", "花王"),
    /**
     * Shares its label with WALLS (12) and WALLS_IC (66), so a label alone does not identify one
     * constant.
     */
    LUXUE(30, "luxue", "和路雪"),
    HUAMER(31, "huamer", "海天下"),
    ACUVUE(32, "acuvue", "安视优"),
    REMY(33, "remy", "人头马"),
    XUFUJI(34, "xufuji", "徐福记"),
    COLGATE(35, "colgate", "高露洁"),
    TOP(36, "top", "脱普"),
    GHY(37, "ghy", "金红叶"),

    UNICHARM(38, "unicharm", "尤妮佳"),
    MAPED(39, "maped", "马培德"),
    MATTEL(40, "mattel", "美泰"),
    LUHUA(41, "luhua", "鲁花"),

    GENERALMILLS(42, "generalmills", "通用磨坊"),

    JNJ_MEDICINE(43,"jnj_medicine","强生医药"),

    HUIYEFOOD(44,"huiyefood","辉业"),

    COCA(46,"coca","可口可乐"),

    SYNEAR(48,"synear","思念"),

    MENGNIU(49,"mengniu","蒙牛"),

    KSFNOODLE(50,"ksfnoodle","康师傅方便面"),
    CALNELOR(51,"calnelor","云励"),

    MONDE(52,"monde","MONDE"),
    PLATFORMTENANT(53,"platform tenant ","平台租户"),
    BAICAOWEI(54,"baicaowei","百草味"),
    WUFANGZHAI(55,"wufangzhai","五芳斋"),
    YILI(56,"yili","伊利"),
    Coke_PH(57,"Coke PH","菲律宾可乐"),

    COMPASS(58,"compass","康帕斯"),
    MONDELEZ(59,"mondelez","Mondelez"),
    TOP_FLIER(60,"topflier","东方快船"),
    WILMAR_FYT(61,"wilmar_fyt","馥演天"),
    ZHEYUAN(62,"zheyuan","哲园"),
    SUNDAILY(63,"sundaily","圣迪乐村"),
    TQLS(64,"TQLS","铁骑力士"),
    HUISHAN(65,"huishan","辉山乳业"),

    WALLS_IC(66,"walls_ic","和路雪"),

    UNILEVER_HPC(67,"unilever_hpc","联合利华"),

    TWPEPSICO(68,"TWpepsico","台湾百事"),
    OTHER(65536,"other","其他")

    ;
    private int index;
    private String key;
    private String label;
    /**
     * Filled once by the static block; 20 is only an initial capacity, and the maps grow to hold
     * every constant.
     */
    private static final Map<String,String> SUPPLIERCONSTANT_MAP=new LinkedHashMap<>(20);
    private static final Map<Integer,String> SUPPLIERCONSTANT_LABEL=new LinkedHashMap<>(20);
    private static final Map<Integer,String> SUPPLIERCONSTANT_KEY=new LinkedHashMap<>();
    private static final Map<String,Integer> SUPPLIERCONSTANT_INDEX=new LinkedHashMap<>();
    private static Map<String,String> mergeSupplierMap=new LinkedHashMap<>();
    SupplierConstantEnum(int index,String key,String label) {


        this.index = index;
        this.key=key;
        this.label=label;
    }
    static {
        for (SupplierConstantEnum t : SupplierConstantEnum.values()) {
            SUPPLIERCONSTANT_MAP.put(t.key,t.label);
            SUPPLIERCONSTANT_LABEL.put(t.index,t.label);
            SUPPLIERCONSTANT_KEY.put(t.index,t.key);
            SUPPLIERCONSTANT_INDEX.put(t.key,t.index);
        }

        // Replaces the empty default map. If ComponentConfig throws here, class initialization
        // fails, and every later use of this enum fails with it.
        mergeSupplierMap=new ComponentConfig().getMergeSupplierMap();
    }
    /**
     * Returns the shared map itself, so changes made by a caller alter what geLabelByKey sees
     * afterwards.
     */
    public static Map<String,String> getMap(){
        return SUPPLIERCONSTANT_MAP;
    }
    public static Map<String, String> getMergeSupplierMap() {
        return mergeSupplierMap;
    }

    /**
     * An index with no constant, such as 45, yields null.
     */
    public static String getKeyeByIndex(int index) {
        return SUPPLIERCONSTANT_KEY.get(index);
    }
    /**
     * Keys match exactly, case and spaces included, as with "TQLS" or "Coke PH". For an unknown
     * key the map returns null, and unboxing that to int throws NullPointerException. The key
     * "pepsico" gives 18.
     */
    public static int getIndexByKey(String key) {
        return SUPPLIERCONSTANT_INDEX.get(key);
    }
    private static String getLabelByIndex(int index) {
        return SUPPLIERCONSTANT_LABEL.get(index);
    }
    /**
     * A null key throws NullPointerException at isEmpty and an empty key returns null; any other
     * key returns its label, or null if no constant declares it.
     */
    public static String geLabelByKey(String key){
        if(key.isEmpty()){
            return null;
        }
        return SUPPLIERCONSTANT_MAP.get(key);
    }
    public static String geLabelByParam(String param){
        return SupplierConstantEnum.geLabelByKey(param);
    }
    /**
     * An index with no constant has no label, so this returns false.
     */
    public static boolean isExistLabel(int index){
        String label = SUPPLIERCONSTANT_LABEL.get(index);
        return label != null && !label.isEmpty();
    }
    public static String getLabelBy_Index(int index){
       return SUPPLIERCONSTANT_LABEL.get(index);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return label;
    }
    @Override
    public int getIndex() {
        return index;
    }

    /**
     * Calling a static method forces class initialization and so runs the static block; the
     * returned 18 is discarded.
     */
    public static void main(String[] args) {
        SupplierConstantEnum.getIndexByKey("pepsico");
    }
}
