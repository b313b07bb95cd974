/*
 * Scores a BitMatrix under four independent penalty rules and decides which cells a numbered mask
 * pattern flips. Each scorer reads the raw cell array from getBits, counts only the value 1 as
 * dark, and keeps no state, so the scorers can run in any order.
 */
package com.galtevik.matrix;

final class MaskEvaluator {
    /**
     * Apply mask penalty rule 1 and return the penalty. Find repetitive cells with the same color and
     * give penalty to them. Example: 00000 or 11111.
     */
    static int getRunPenalty(BitMatrix matrix) {
        // Rows and columns are scored separately, so one cell can add to both totals.
        return getRunPenaltyAxis(matrix, true) + getRunPenaltyAxis(matrix, false);
    }
    
    /**
     * 检测某个横或则竖排列的0,1连续个数
     */
    private static int getRunPenaltyAxis(BitMatrix matrix, boolean horizental) {
        int headFor = horizental ? matrix.getHeight() : matrix.getWidth();
        int backFor = horizental ? matrix.getWidth() : matrix.getHeight();
        byte[][] buffer = matrix.getBits();
        int total = 0;
        for (int r = 0; r < headFor; r++) {
            int jj = 0;
            // Starting at -1 makes the first cell of each line open a new run, since cells hold 0
            // or 1.
            byte preBit = -1;
            for (int w = 0; w < backFor; w++) {
                byte bit = horizental ? buffer[r][w] : buffer[w][r];
                if (bit == preBit) {
                	jj++;
                } else {
                    // A run of n >= 5 equal cells scores 3 + (n - 5): five cells give 3, seven
                    // give 5, and shorter runs give nothing.
                    if (jj >= 5) {
                        total += (3 + (jj - 5));
                    }
                    jj = 1;
                    preBit = bit;
                }
            }
            // The last run of a line has no following change of value, so it is scored here after
            // the loop.
            if (jj >= 5) {
                total += (3 + (jj - 5));
            }
        }

        int result = total;
        return result ;
    }
    
    /**
     * 检测某个位置是否需要翻转
     */
    static boolean shouldFlipCell(int maskPattern, int i, int j) {
        int matchValue;
        switch (maskPattern) {
            case 0:
            	// Because + binds tighter than &, this is (j + i) & 1, so cells flip where the sum
            	// is even; case 4 likewise reads (j / 2 + i / 3) & 1.
            	matchValue = j + i & 1;
                break;
            case 1:
            	matchValue = j & 1;
                break;
            case 2:
            	matchValue = i % 3;
                break;
            case 3:
            	matchValue = (j + i) % 3;
            	break;
            case 4:
            	matchValue = j / 2 + i / 3 & 1;
                break;
            case 5: {
                int temp = i * j;
                // This is zero only when i * j is divisible by 3 and even: i = 2, j = 3 gives 6 %
                // 3 + (6 & 1) = 0, so that cell flips.
                matchValue = temp % 3 + (temp & 1);
            } break;
            case 6: {
                int temp = i * j;
                matchValue = (temp % 3 + (temp & 1)) & 1;
            } break;
            case 7: {
                int temp = i * j;
                matchValue = ((i + j & 1) + (temp % 3)) & 1;
            } break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return matchValue ==  0 ;
    }
    
    /**
     * 检测parser中[start, end)范围内值是否都为false
     */
    private static boolean isRangeEmpty(byte[] parser, int start, int end) {
    	boolean allAlike = true ;
    	// Bounds are clamped, so cells beyond an edge count as empty; a pattern at j = 2 needs
    	// only cells 0 and 1 before it to be clear.
    	start = Math.max(start, 0) ;
    	end = Math.min(end, parser.length) ;
    	for(; start < end; start++) {
    		// Only the value 1 breaks the range; 0 or any other value counts as empty.
    		if(parser[start] == 1) {
    			allAlike = false ;
    			break ;
    		}
    	}
    	return allAlike ;
    }
    
    /**
     * 检测buffer中[start, end)范围内是否所有行的列下标x处值都为false
     */
    private static boolean isColumnRangeEmpty(byte[][] buffer, int x, int start, int end) {
    	boolean allAlike = true ;
    	start = Math.max(start, 0) ;
    	end = Math.min(end, buffer.length) ;
    	for(; start < end; start++) {
    		if(buffer[start][x] == 1) {
    			allAlike = false ;
    			break ;
    		}
    	}
    	
    	return allAlike ;
    }

    /**
    * Apply mask penalty rule 2 and return the penalty. Find 2x2 blocks with the same color and give
    * penalty to them.
    */
    static int getBlockPenalty(BitMatrix matrix) {
  	  byte[][] grid = matrix.getBits() ;
  	  int width = matrix.getWidth() ;
  	  int height = matrix.getHeight() ;
  	  
        int points = 0;
        for (int i = 0; i < height - 1; i++) {
            final byte[] row = grid[i];
            for (int j = 0; j < width - 1; j++) {
                byte match = row[j];
                // Overlapping blocks each count, so a 3x3 area of one value holds four 2x2 blocks
                // and scores 12.
                if (match ==  row[j + 1] && match ==  grid[i + 1][j]
                    && match ==  grid[i + 1][j + 1]) {
                    points++;
                }
            }
        }
        return 3 * points;
    }
    
    /**
     * 横向与纵向符合1:1:3:1:1定位图形样式的个数
     */
    // 40 * number of horizontal patterns + 40 * number of vertical patterns.
    static int getFinderPenalty(BitMatrix matrix) {
  	  byte[][] grid = matrix.getBits() ;
  	  
  	  int height = matrix.getHeight() ;
        int width = matrix.getWidth() ;
      int sumOfValid = 0;
      for (int i = 0; i < height; i++) {
  	      for(int j = 0; j < width; j++) {
		  	    byte[] bArr = grid[i];
		          // Matches 1011101 starting at column j, counted only when the four cells before
		          // or the four after hold no 1; every match, horizontal or vertical, adds 40.
		          if (j + 6 < width
		              && bArr[j] ==  1 && bArr[j + 1] ==  0 && bArr[j + 2] ==  1 && bArr[j + 3] ==  1
		              && bArr[j + 4] ==  1 && bArr[j + 5] ==  0 && bArr[j + 6] ==  1
		              && (isRangeEmpty(bArr, j - 4, j) || isRangeEmpty(bArr, j + 7, j + 11)))
		          {
		              sumOfValid++;
		          }
		          
		          if (i + 6 < height
	                 && grid[i][j] ==  1
		              && grid[i + 1][j] ==  0
	                 && grid[i + 2][j] ==  1  && grid[i + 3][j] ==  1
	                 && grid[i + 4][j] ==  1 && grid[i + 5][j] ==  0
	                 && grid[i + 6][j] ==  1
		              && (isColumnRangeEmpty(grid, j, i - 4, i) || isColumnRangeEmpty(grid, j, i + 7, i + 11)))
		          {
		              sumOfValid++;
		          }
	      }
  		}
  	  
  	  return sumOfValid * 4 * 10 ;
    }

    /**
     * 黑色模块占比
     */
    // Apply mask penalty rule 4 and return the penalty. Calculate the ratio of dark cells and give
    // penalty if the ratio is far from 50%. It gives 10 penalty for 5% distance.
    static int getBalancePenalty(BitMatrix matrix) {
    	byte[][] grid = matrix.getBits() ;
    	int w = matrix.getWidth() ;
    	int h = matrix.getHeight() ;
    	
        int counts = 0;
        for (int i = 0; i < h; i++) {
            byte[] gridi = grid[i];
            for (int j = 0; j < w; j++) {
                if (gridi[j] ==  1) {
                    counts++;
                }
            }
        }
        
        int length = matrix.getHeight() * matrix.getWidth();
        // deviation is twice the distance of the dark count from half the cells, so the result is
        // 10 per whole 5% step: 441 cells with 250 dark give 59, then 59 * 10 / 441 = 1, so 10. A
        // matrix with no cells divides by zero.
        int deviation = Math.abs(counts * 2 - length);
        int result = 10 * (deviation * 10 / length);
        return result;
    }
}
