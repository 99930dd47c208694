/*
 * Base for map objects that have a box (x, y, width, height) and are drawn on a Canvas; it also
 * holds the shared resource loader and the event handler passed in. Bounds come back either as a
 * RectF or as four corner points, which can be pulled inward by an offset. isIntersect is built on
 * the corner points. Subclasses set position and size themselves and implement draw.
 */
package ru.welrirex.classictank.game;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import ru.welrirex.classictank.ClassicTank;
import ru.welrirex.classictank.HeartAction;
import ru.welrirex.classictank.utils.ResourceLoader;

/**
 * Элемент карты
 *
 */
public abstract class MapElement {
	
	/**
	 * Direction codes shared by all elements and used as switch keys in Tank's movement logic.
	 */
	public static final int DIR_UP = 0;
	public static final int DIR_RIGHT = 1;
	public static final int DIR_DOWN = 2;
	public static final int DIR_LEFT = 3;

	protected ResourceLoader rl;
	
	protected float x;
	
	protected float y;
	
	protected float width;
	
	protected float height;

	/** Обработчик событий */
	protected HeartAction heartAction;  
	
	public MapElement(HeartAction heartAction) {
		rl = ClassicTank.getResourceLoader();    
		this.heartAction = heartAction;
	}
	
	public RectF getBounds(){
		return new  RectF(x, y, x+width, y+height);
	}	
	
	public PointF[] getBoundPoints(){
		return getBoundPoints(0);		
	}
	
	/**
	 * The offset pulls every corner toward the centre; e.g. x=10, width=28, offset=2 gives corner
	 * x values 12 and 36.
	 */
	public PointF[] getBoundPoints(int offset){
		PointF [] pnts = {
				new PointF(x+offset, y+offset),
				new PointF(x+width-offset, y+offset),
				new PointF(x+offset, y+height-offset),
				new PointF(x+width-offset, y+height-offset)
		};
		return pnts;		
	}
	
	/** 
	 * Определяем пересечение с области
	 * @param elem - элемент карты
	 * @return true - есть пересечение
	 */
	public boolean isIntersect(MapElement elem){
		// Only the other element's four corners are tested against this box, so an overlap where
		// none of its corners falls inside this box, for example one element spanning across the
		// other, returns false.
		PointF [] pnts = elem.getBoundPoints();
		
		for (PointF pnt : pnts) {			
			// Edges are inclusive, so boxes that only touch still count as intersecting.
			if(x <= pnt.x && pnt.x <= x+width	&&				
					y<= pnt.y && pnt.y <= y+height){
				return true;				
			}
		}
		return false;
	}
	
	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	/** Отрисовка */
	abstract public void draw(Canvas canvas);
}
