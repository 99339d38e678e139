/*
 * Callback that receives progress as a percentage, together with file sizes and progress already
 * performed.
 */
package de.dalredor.EVAClientUpdater;

public interface ProgressListener {
	public void progress(double percentageCompletion);
	public void setCurrentFileSize(long currentFileSize);
	public void setAlreadyPerformedProgress(double alreadyPerformedProgress);
	public void setAbsoluteFileSize(long absoluteFileSize);

}
