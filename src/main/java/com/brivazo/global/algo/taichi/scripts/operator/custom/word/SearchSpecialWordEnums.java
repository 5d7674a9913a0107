/*
 * Maps each site to a numeric site-type code and a fixed list of search keywords, with a lookup
 * from code back to the constant. Each constant hands its site name, type code, keyword array and
 * description to the private constructor, and the getters expose those four values.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.word;

public enum  SearchSpecialWordEnums {
    OLIKEFIT(
            "olikefit",
            "3543",
            new String[]{"Activewear", "sportswear", "fitness", "yoga", "leggings", "sports bra", "gym wear", "plus size"},
            ""),

    PATPAT(
            "patpat",
            "3508",
            new String[]{"kids clothing", "nursing", "curve+plus", "toddler clothing", "maternity", "home & baby gear", "graphics", "baby", "infants"},
            ""),
    KALAVITA(
            "kalavita",
            "3516",
            new String[]{"healthy gummy", "gummy vitamin", "healthy", "supplement", "nutrient", "zerosugar", "sugarfree", "energy support", "gummy", "vitamin"},
            ""),




    /**
     * The trailing comma inside the array initializer is legal Java and adds no element, so this
     * list has six keywords.
     */
    MINIHUG("minihug", "3537",
            new String[]{"stationary", "shapewear", "toys", "home decor", "blankets", "cute", },
            ""),

    MARYAG("mary.ag", "3538",
            new String[]{"grow box", "mary.ag", "growing technology", "mary", "indoor farming", "agrotechnology", },
            ""),

    HALLOWSHACK("hallowshack", "3541",
            new String[]{"halloween", "costume", "lights", "home decor", "cosplay", "wall decor", "pumpkin", },
            ""),


    ;


    private final String site;
    private final String siteType;
    private final String[] keyWords;
    private final String desc;

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument. Every constant has a non-null code, so a null argument just matches nothing. An
     * unknown or null code returns null, so callers must check before use.
     */
    public static SearchSpecialWordEnums getBySiteType(String siteType){
        for(SearchSpecialWordEnums enums: SearchSpecialWordEnums.values()){
            if(enums.getSiteType().equals(siteType))
                return enums;
        }
        return null;
    }

    public String getSite() {
        return site;
    }

    public String getSiteType() {
        return siteType;
    }

    /**
     * Returns the array the constant holds, not a copy, so a write into it changes the keywords
     * for every later caller.
     */
    public String[] getKeyWords() {
        return keyWords;
    }

    public String getDesc() {
        return desc;
    }

    SearchSpecialWordEnums(String site, String siteType, String[] keyWords, String desc){
        this.site = site;
        this.siteType = siteType;
        this.keyWords = keyWords;
        this.desc = desc;
    }
}
