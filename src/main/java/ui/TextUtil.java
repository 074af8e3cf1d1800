package ui;

import java.util.Vector;

public class TextUtil
{
	public final static int measureWidth(String text)
	{
		return Widget.font.stringWidth(text);
	}

	public final static String[] wrapText(String text, int width)
	{
		int i, k, n, brIdx=0, oldBrIdx=0;
		Vector v=new Vector();
		StringBuffer sb=new StringBuffer();
		// Text that fits is split only at newlines.
		if(measureWidth(text)<=width){
			brIdx=0;
			do {
				if((n=text.indexOf('\n', brIdx))==-1){
					v.addElement(text.substring(oldBrIdx, text.length()));
					oldBrIdx=brIdx=text.length();
				} else{
					v.addElement(text.substring(oldBrIdx, n));
					oldBrIdx=brIdx=n+1;
				}
			} while(n!=-1);
		}
		// text that already fit was fully split above, so scanning starts at its end
		i=brIdx;
		k=0;
		while(i<text.length()){
			if(text.charAt(i)=='\n'){
				v.addElement(sb.toString());
				sb=new StringBuffer();
				++i;
				continue;
			} else{
				sb.append(text.charAt(i));
				n=measureWidth(sb.toString());
				i++;
				// The character that overflowed is put back and starts the next line; a lone
				// character wider than the line stays on a line of its own.
				if(n>width && sb.length()>1){
					sb.setLength(sb.length()-1);
					i--;
					v.addElement(sb.toString());
					sb=new StringBuffer();
					k=0;
				}
				if(i==text.length() && sb.length()>0){
					v.addElement(sb.toString());
				}
			}
		}

		String[] lines=new String[v.size()];
		for(i=0; i<v.size(); i++){
			lines[i]=(String)v.elementAt(i);
		}
		v=null;
		sb=null;
		return lines;
	}

	public final static int fitLength(int maxWidth, String s)
	{
		// Drops one trailing character at a time; returns how many leading characters fit, e.g. 0
		// when even one does not.
		if(measureWidth(s)<=maxWidth)
			return s.length();
		else
			return fitLength(maxWidth, s.substring(0, s.length()-1));
	}
}
