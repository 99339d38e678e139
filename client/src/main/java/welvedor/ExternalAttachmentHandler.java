package welvedor;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

/**
 * This may be null in WelveDor. Archive files are returned directly, while laboratory files arrive
 * through the callback.
 */
public interface ExternalAttachmentHandler
{
	public boolean isArchiveAvailable();
	public boolean isLaboratoryAvailable();
	public String getMedicationPlanDate();
	public List<File> selectArchiveFiles(Window parent);		// Synchron
	public void selectLaboratory(Window parent, Consumer<List<File>> callback);	// Asynchron
	public File createMedicationPlan(Window parent);
}
