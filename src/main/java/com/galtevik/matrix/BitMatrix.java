/*
 * Stores a grid of byte cells, normally 0 or 1, as bits[y][x], so every accessor takes the column
 * x before the row y; the mask scorers read the array from getBits directly.
 */
package com.galtevik.matrix;

import java.util.Arrays;

/**
* 比特矩阵
*/
public final class BitMatrix {
	private final byte[][] bits ;
	private final int width ;
	private final int height;
	
	/**
	 * 构造矩阵
	 */
	public BitMatrix(int width, int height) {
		this.bits = new byte[height][width] ;
		this.width = width ;
		this.height = height ;
	}
	
	/**
	 * 获取某位置的比特值
	 */
	public byte getBit(int x, int y) {
		return bits[y][x] ;
	}
	
	/**
	 * 获取当前矩阵的高度
	 */
	public int getHeight() {
		return height ;
	}
	
	/**
	 * 填充比特0或者1到当前矩阵中的所有位置
	 */
	public void fill(byte val) {
		for(byte[] row : bits) {
			Arrays.fill(row, val) ;
		}
	}
	
	/**
	 * 设置某个位置的bit值
	 */
	public void setBit(int x, int y, int value) {
		// Only the low eight bits of value are kept, so 1 stays 1 and 256 becomes 0.
		bits[y][x] = (byte)value ;
	}
	
	/**
	 * 根据标识设置比特值
	 * @param flag 0为false, 1为true
	 */
	public void setBitFlag(int x, int y, boolean flag) {
		bits[y][x] = (byte)(flag ? 1 : 0) ;
	}
	
	/**
	 * 获取当前矩阵的宽度
	 */
	public int getWidth() {
		return width ;
	}
	
	/**
	 * 获取所有的比特数据
	 */
	public byte[][] getBits() {
		// Returns the internal array itself, so writes through it change this matrix.
		return bits ;
	}
	
	/**
	 * 获取有格式的字符串形式 
	 */
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder(2 * width * height + 2) ;
		
		for(int i = 0; i < height; i++) {
			final byte[] bitLine = bits[i] ;
			for(int j = 0; j < width; j++) {
				// Any value other than 0 or 1, such as one set through fill, prints as two blanks
				// so each cell still takes two characters.
				switch(bitLine[j]) {
				case 0:
					res.append(" 0") ;
					break ;
				case 1:
					res.append(" 1") ;
					break ;
				default:
					res.append("  ") ;
					break ;
				}
			}
			
			res.append('\n') ;
		}
		
		return res.toString() ;
	}
}
