/*
 * Plays frame animations for one sprite from a compact binary description: load reads image
 * regions, frames built from placed region parts, and sequences of frame and tick-count pairs.
 * setSequence picks a sequence, tick or tickUntilEnd advances it, and draw paints the current
 * frame's parts from one image. Each part is mirrored by the sprite's flips combined with the
 * part's own flip bits. copy shares the loaded tables, so copies move and animate on their own
 * without reloading.
 */
package ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public int tag, posX, posY, extra, speedX, speedY;
	public boolean visible=true;
	int sequence, sequenceStep, frame;
	byte frameTick;
	/**
	 * In draw, index 0 mirrors horizontally and index 1 vertically.
	 */
	boolean[] flips=new boolean[4];
	private byte[] anchors;
	/* per frame: (regionId, flip bits, x, y) for each part */
	private short[][] frameParts;
	private byte[][] sequences; /* seq data: frameId, tick; */
	/* region: (x, y, w, h); indices of regions (0-255) */
	short[] regions;

	/**
	 * Wide flags read part offsets as signed 16-bit instead of signed bytes; the other two skip
	 * the per-frame anchor and extra blocks.
	 */
	private final static int FLAG_WIDE_X=0x10, FLAG_WIDE_Y=0x20,
		FLAG_NO_ANCHORS=0x40, FLAG_NO_EXTRA=0x80;
	
	public Sprite()
	{
	}
	
	/**
	 * Seeking restarts at step 0 even for the same sequence; without it a repeat is ignored, and a
	 * switch keeps the step index, which must exist in the new sequence.
	 */
	public void setSequence(int seq, boolean seek)
	{
		if(seek){
			sequence=seq;
			sequenceStep=frameTick=0;
		} else{
			if(sequence==seq) return;
			sequence=seq;
		}
		frame=getFrame(sequence, sequenceStep);
	}
	
	public void flipX()
	{
		flips[0]=!flips[0];
	}
	
	public void setPosition(int x, int y)
	{
		posX=x;
		posY=y;
	}
	
	public void setSpeed(int sx, int sy)
	{
		speedX=sx;
		speedY=sy;
	}
	
	public void translate(int dx, int dy)
	{
		posX+=dx;
		posY+=dy;
	}
	
	public void moveBySpeed()
	{
		posX+=speedX;
		posY+=speedY;
	}
	
	public void load(DataInputStream in)
	{
		try {
			byte flags=in.readByte();
			int i, count;
			
			// regions
			count=in.readUnsignedShort();
			// Four unsigned bytes per region, so region coordinates and sizes range 0..255.
			regions=new short[count<<2];
			for(i=0; i<count; i++){
				regions[(i<<2)]=(short)(in.readByte()&0xff);
				regions[(i<<2)+1]=(short)(in.readByte()&0xff);
				regions[(i<<2)+2]=(short)(in.readByte()&0xff);
				regions[(i<<2)+3]=(short)(in.readByte()&0xff);
			}
			
			// # of frames
			count=in.readUnsignedByte();
			if((flags&FLAG_NO_ANCHORS)==0)
				anchors=new byte[count<<2];
			else
				anchors=null;
			byte[] extras=
				(flags&FLAG_NO_EXTRA)==0?new byte[count<<2]:null;
			frameParts=new short[count][];
			
			// frames
			for(i=0; i<count; ++i){
				int nParts=in.readUnsignedByte();
				frameParts[i]=new short[nParts<<2];
				// frame parts
				for(int p=0; p<nParts; p++){
					// Part layout is region id, flip bits, x offset, y offset.
					int index=p<<2;
					frameParts[i][index]=in.readByte();
					frameParts[i][index+1]=in.readByte();
					
					if((flags&FLAG_WIDE_X)!=0)
						frameParts[i][index+2]=in.readShort();
					else
						frameParts[i][index+2]=in.readByte();
					
					if((flags&FLAG_WIDE_Y)!=0)
						frameParts[i][index+3]=in.readShort();
					else
						frameParts[i][index+3]=in.readByte();
				}
				if((flags&FLAG_NO_ANCHORS)==0)
					in.readFully(anchors, i<<2, 4);
				if((flags&FLAG_NO_EXTRA)==0)
					in.readFully(extras, i<<2, 4);
			}

			// sequences
			count=in.readUnsignedByte();
			sequences=new byte[count][];
			for(i=0; i<count; ++i){
				// seq data: frameId, tick;
				int dataLen=in.readUnsignedByte();
				// Each step takes two bytes, so dataLen steps need dataLen*2 bytes.
				sequences[i]=new byte[dataLen<<1];
				in.readFully(sequences[i], 0, dataLen<<1);
			}

		}catch(Exception e){}
	}
	
	public void draw(Graphics g, Image image, int refX, int refY)
	{
		int i, j, tx, ty, partX, partY, partW, partH,
			partTransform;
		boolean flipX, flipY;
		if(image==null) return;
		short[] parts=frameParts[frame];
		final int clipX=g.getClipX(), clipY=g.getClipY(),
			clipWidth=g.getClipWidth(), clipHeight=g.getClipHeight();
		for(i=0; i<parts.length; i+=4){
			// The region id is read unsigned and times four indexes its x, y, w, h.
			j=(parts[i]&0xff)<<2;
			partX=regions[j++];
			partY=regions[j++];
			partW=regions[j++];
			partH=regions[j];
			flipX=flips[0]^((parts[i+1]&1)!=0);
			flipY=flips[1]^((parts[i+1]&2)!=0);
			// the position before flip
			tx=flips[0]?refX-parts[i+2]:refX+parts[i+2];
			ty=flips[1]?refY-parts[i+3]:refY+parts[i+3];
			if(flipX){
				tx-=partW;
				// The source region is mirrored within the image to match the flipped drawing.
				partX=image.getWidth()-partX-partW;
			}
			if(flipY){
				ty-=partH;
				partY=image.getHeight()-partY-partH;
			}
			partTransform=getTransform(flipX, flipY);
			// Parts lying wholly above or left of the origin are skipped.
			if(ty+partH<0 || tx+partW<0) continue;
			// The clip limits drawing to the part, so an unflipped part can draw the whole image
			// offset by the region corner.
			g.setClip(tx, ty, partW, partH);
			if(partTransform==0)
				g.drawImage(image, tx-partX, ty-partY, Graphics.TOP|Graphics.LEFT);
			else
				UiDraw.drawImageRegion(g, image, tx, ty,
						partX, partY, partW, partH, Graphics.TOP | Graphics.LEFT,
						partTransform);
		}
		// Restores the caller's clip, which each part replaced.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
		
	/**
	 * With a step tick of 3, the frame holds for three calls; past the last step it wraps to 0.
	 */
	public final void tick()
	{
		frameTick++;
		int tick=sequences[sequence][(sequenceStep<<1)+1];
		if(frameTick<tick) return;
		sequenceStep++;
		if(sequenceStep>(sequences[sequence].length>>1)-1)
			sequenceStep=0;
		frame=
			getFrame(sequence, sequenceStep);
		frameTick=0;
	}
	
	/**
	 * At the last step it undoes its increments and returns false, so every later call returns
	 * false again.
	 */
	public final boolean tickUntilEnd()
	{
		frameTick++;
		int tick=sequences[sequence][(sequenceStep<<1)+1];
		if(frameTick<tick) return true;
		sequenceStep++;
		if(sequenceStep>(sequences[sequence].length>>1)-1){
			sequenceStep--;
			frameTick--;
			return false;
		}
		frame=
			getFrame(sequence, sequenceStep);
		frameTick=0;

		return true;
	}

	public final int getSequence()
	{
		return sequence;
	}

	public final int getFrame(int seq, int step)
	{
		// Frame ids sit at even indices and are read unsigned.
		return sequences[seq][step<<1]&0xff;
	}
	
	/**
	 * Passes 1 for x only, 2 for y only and 4 for both to UiDraw.getTransform; no flip gives 0.
	 */
	final static int getTransform(boolean flipX, boolean flipY)
	{
		if(!flipX && !flipY) return 0;
		if(flipX && !flipY) return UiDraw.getTransform(1);
		if(!flipX && flipY) return UiDraw.getTransform(2);
		return UiDraw.getTransform(4);
	}

	public final Sprite copy()
	{
		Sprite s=new Sprite();
		s.posX=posX;
		s.posY=posY;
		s.tag=tag;
		// The copy gets its own flips, so flipping it leaves the original; speed, extra and visible
		// are not copied.
		System.arraycopy(flips, 0, s.flips, 0, flips.length);
		// These tables are shared, not copied; a later load on either sprite replaces only that
		// sprite's references.
		s.regions=regions;
		s.anchors=anchors;
		s.frameParts=frameParts;
		s.sequences=sequences;
		s.frame=frame;
		s.sequence=sequence;
		s.sequenceStep=sequenceStep;
		s.frameTick=frameTick;
		return s;
	}
}
