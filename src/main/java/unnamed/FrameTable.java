package unnamed;

import java.util.Vector;

//Tracks the pages held in each frame and a reference count per frame
public class FrameTable
{
	private Board memory;
	private Vector pages;
	private int[] counts;
	
	public FrameTable( Board memory, int frameCount )
	{
		this.memory  = memory;
		pages = new Vector( ); // Stores pointer to pages (Pieces)
		counts = new int[ frameCount ];
		for ( int  index  = 0  ;  index < counts.length   ;  index++ )
		{
			counts[ index ] = 0;
		}
	}
	
	public void addPage( Piece p )
	{
		pages.add( p );
	}
	
	public void removePage( Piece p )
	{
		pages.remove( p );
	}
	
	public void incrementCount( int frame )
	{
		counts[ frame ]++;
	}
	
	public void decrementCount( int frame )
	{
		if ( counts[ frame ] > 0 )
		{		
			counts[ frame ]--;
		}
	}
	
	public int getCount( int frame )
	{
		return counts[ frame ];
	}
	
	public String toString(  )
	{
		StringBuffer buf = new StringBuffer( );
		//Color of pages held in each frame; followed by ":", then the reference count
		for ( int  frame = 0  ;  frame < memory.getGame().getMaxPlayers(   )   ;  frame++ )
		{
			boolean found = false;
			for ( int  index = 0  ;  index < pages.size(   )   ;  index++ )
			{
				Piece p = ( Piece )pages.elementAt( index );
				if ( p.getNumber(   ) == frame )
				{					
					buf.append ( p.getColor(   )   );
					buf.append(   ","   );
					found = true;
				}
			}
			if ( found )
			{
				buf.deleteCharAt ( buf.length(   ) - 1   );
			}
			else
			{
				buf.append(   "-"   );
			}
			buf.append(   ":"   );
			buf.append ( counts[ frame ]   );
			buf.append( ' ' );
		}
		buf.deleteCharAt(buf.length()-1);
		return buf.toString();
	}
		
	public String summarize(  )
	{
		StringBuffer buf = new StringBuffer(  );
		//First num - is the number of pages held; second num is the reference count
		for ( int  frame = 0  ;  frame < counts.length   ;  frame++ )
		{
			int epoch = 0;
			for ( int  index = 0  ;  index < pages.size(   )   ;  index++ )
			{
				Piece p = ( Piece )pages.elementAt( index );
				if ( p.getNumber(   ) == frame  )
				{				
					epoch++;
				}
			}
			if ( epoch < 10 )
			{
				buf.append ( "0"   );
			}
			buf.append ( epoch   );
			buf.append(   ":"   );
			if ( counts[ frame ] < 10 )
			{
				buf.append(   "0"   );
			}
			buf.append ( counts[ frame ]   );
			buf.append( ' ' );
		}
		buf.deleteCharAt(buf.length()-1);
		return buf.toString();
	}
	
	public boolean isEmpty()
	{
		return pages.size() == 0;
	}
	
	public boolean hasPageInFrame(int n)
	{
		for( int i = 0; i < pages.size( ); i++ )
		{
			Piece piece = ( Piece )pages.elementAt( i );
			if( piece.getNumber( ) == n )
			{
				return true;
			}
		}			
		return false;
	}
}
