package ru.welrirex.classictank.utils;

public interface Const {
	
    public static final boolean DEBUG = false;
    public static final boolean DEMO = true;

    /**
     * The field spans 26 cells, 364 by 312 at the element sizes below.
     */
    public static final int MAP_SIZE_X = 26;
    public static final int MAP_SIZE_Y = 26;

    /*
        ELEM_WIDTH и ELEM_HEIGHT - размеры отдельного элемента на поле
        (камень, небо, танк).
    */

    public static final int ELEM_WIDTH = 14;
    public static final int ELEM_HEIGHT = 12;

}
