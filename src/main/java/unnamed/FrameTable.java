/*
 * Tracks one field of the board: the pieces standing on it and a per-color counter of nutrients.
 * Pieces are added and removed directly, and counters move up or down one step at a time. The two
 * text forms both list, for each color, that color's pieces and then its counter. toString takes
 * the number of colors from the game reached through the board, while summarize uses the size of
 * the counter array.
 */
package unnamed;

import java.util.Vector;

// Ein Feld des Spielbretts: die Amoeben darauf und die Zahl der Naehrstoffe je Farbe
public class FrameTable
{
	private Board board;
	private Vector amoebas;
	private int[] counts;
	
	public FrameTable( Board board, int colorCount )
	{
		this.board  = board;
		amoebas = new Vector( ); // Amoeben auf diesem Feld (Pieces)
		counts = new int[ colorCount ];
		for ( int  index  = 0  ;  index < counts.length   ;  index++ )
		{
			counts[ index ] = 0;
		}
	}
	
	public void addAmoeba( Piece p )
	{
		// The same piece can be added more than once; nothing checks for duplicates.
		amoebas.add( p );
	}
	
	public void removeAmoeba( Piece p )
	{
		// Vector.remove drops only the first equal entry and does nothing if the piece is absent.
		amoebas.remove( p );
	}
	
	public void incrementCount( int color )
	{
		// The color must lie in 0..colorCount-1, or the array access throws.
		counts[ color ]++;
	}
	
	public void decrementCount( int color )
	{
		// The counter never drops below zero; decrementing it at zero is ignored.
		if ( counts[ color ] > 0 )
		{		
			counts[ color ]--;
		}
	}
	
	public int getCount( int color )
	{
		return counts[ color ];
	}
	
	public String toString(  )
	{
		StringBuffer buf = new StringBuffer( );
		// Je Farbe die Nummern ihrer Amoeben, danach ":" und die Zahl der Naehrstoffe
		for ( int  color = 0  ;  color < board.getGame().getMaxPlayers(   )   ;  color++ )
		{
			boolean found = false;
			for ( int  index = 0  ;  index < amoebas.size(   )   ;  index++ )
			{
				Piece p = ( Piece )amoebas.elementAt( index );
				if ( p.getColor(   ) == color )
				{					
					buf.append ( p.getNumber(   )   );
					buf.append(   ","   );
					found = true;
				}
			}
			if ( found )
			{
				// Drops the trailing comma, so pieces 3 and 5 of color 0 with counter 2 give
				// "3,5:2".
				buf.deleteCharAt ( buf.length(   ) - 1   );
			}
			else
			{
				buf.append(   "-"   );
			}
			buf.append(   ":"   );
			buf.append ( counts[ color ]   );
			buf.append( ' ' );
		}
		// Removes the last separator space, so at least one color is required; with none, the
		// buffer is empty and this throws.
		buf.deleteCharAt(buf.length()-1);
		return buf.toString();
	}
		
	public String summarize(  )
	{
		StringBuffer buf = new StringBuffer(  );
		// Je Farbe die Zahl ihrer Amoeben, danach ":" und die Zahl der Naehrstoffe
		for ( int  color = 0  ;  color < counts.length   ;  color++ )
		{
			int amoebaCount = 0;
			for ( int  index = 0  ;  index < amoebas.size(   )   ;  index++ )
			{
				Piece p = ( Piece )amoebas.elementAt( index );
				if ( p.getColor(   ) == color  )
				{				
					amoebaCount++;
				}
			}
			// Pads to two digits, so 3 amoebas and 12 nutrients give "03:12"; values of 100 or
			// more print wider.
			if ( amoebaCount < 10 )
			{
				buf.append ( "0"   );
			}
			buf.append ( amoebaCount   );
			buf.append(   ":"   );
			if ( counts[ color ] < 10 )
			{
				buf.append(   "0"   );
			}
			buf.append ( counts[ color ]   );
			buf.append( ' ' );
		}
		buf.deleteCharAt(buf.length()-1);
		return buf.toString();
	}
	
	public boolean isEmpty()
	{
		return amoebas.size() == 0;
	}
	
	public boolean hasAmoebaOf(int n)
	{
		for( int i = 0; i < amoebas.size( ); i++ )
		{
			Piece piece = ( Piece )amoebas.elementAt( i );
			if( piece.getColor( ) == n )
			{
				return true;
			}
		}			
		return false;
	}
}
