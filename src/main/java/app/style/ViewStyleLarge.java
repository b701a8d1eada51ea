/*
 * Sets font size 10 and style 1 on the inherited style fields.
 */
package app.style;

import format.AbstractStyle;

public class ViewStyleLarge extends AbstractStyle
{
	/**	Estilo a fuente grande */
	public ViewStyleLarge() {
		super();
		fontSize = 10;
		fontStyle = 1;
	}
	public void setHighlighted( boolean highlighted ) {
		// Only the bit with value 4 changes; the other flag bits keep their values.
		if( highlighted ) flags = flags | 4;
		else flags = flags & (~4);
	}
}
