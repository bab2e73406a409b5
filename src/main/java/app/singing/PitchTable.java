/*
 * Turns a detected frequency in Hz into a semitone index by binary search over an ascending table
 * of note frequencies, picking the nearest entry. The last entry, 9999, only serves as the upper
 * bound of the search.
 */
package app.singing;

public abstract class PitchTable {
	    
	public static double[] noteFrequencies = {30.8677, 32.7032, 34.6478, 36.7081, 38.8909, 41.2035, 43.6535, 46.2493, 48.9994, 51.9131, 55.11, 58.2705, 61.7354, 65.4064, 69.2957, 73.4162, 77.7818, 82.4069, 87.3071, 92.4986, 97.9989, 103.8262, 110.22, 116.541, 123.4708, 130.8128, 138.5913, 146.8324, 155.5635, 164.8138, 174.6141, 184.9972, 195.9977, 207.6524, 220.44, 233.0819, 246.9417, 261.6256, 277.1826, 293.6648, 311.127, 329.6276, 349, 370, 392, 415, 440, 466, 493, 523, 554, 587, 622, 659, 698, 740, 784, 831, 880, 932, 988, 1047, 1109,  1175, 1245, 1319, 1397, 1480, 1568, 1661, 1760, 1864, 1976, 2093, 9999};
	
	
	/**
	 * Returns -1 outside 30.8677 to 2094 Hz. The search narrows to two adjacent entries, then
	 * picks the nearer one, or returns at once on an exact match. Example: 450 Hz lies between 440
	 * (index 46) and 466, and is nearer to 440, so it gives 28.
	 */
	public  static int findNoteIndex(double frequency){
		int lowerLimit = 0;
		int higherLimit = noteFrequencies.length - 1;
		
		if(frequency > 2094 || frequency < 30.8677)
			return -1;
	    while((higherLimit - lowerLimit) != 1)
	    {
	    	if(noteFrequencies[(higherLimit + lowerLimit) / 2] == frequency) 
	    	{
				return ((higherLimit + lowerLimit) / 2) - 18;
	    	}
	    	else if(noteFrequencies[(higherLimit + lowerLimit) / 2] > frequency)
	    	{
	    		higherLimit = (higherLimit + lowerLimit) / 2;
	    	}
	    	else if(noteFrequencies[(higherLimit + lowerLimit) / 2] < frequency)
	    	{
	    		lowerLimit = (higherLimit + lowerLimit)/2;
	    	}
	    }
	   //Se houve empate, índice à esquerda levado
	   if(Math.abs(noteFrequencies[lowerLimit] - frequency) <= Math.abs(noteFrequencies[higherLimit] - frequency))
	   {
	   	// Results are shifted down by 18, so F2 is note 0.
	   	return (lowerLimit - 18);
	   }
	   
	   return (higherLimit - 18);
	} 
}
