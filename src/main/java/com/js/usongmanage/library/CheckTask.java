/*
 * Runs ShowPreparationDialog.check off the JavaFX thread, reading the dialog's selected playlist
 * and settings and passing along the drive that was chosen when the task was created.
 */
package com.js.usongmanage.library;

import com.js.usongmanage.export.UsbDriveService;

import java.io.IOException;

import javafx.concurrent.Task;

class CheckTask extends Task<ShowPreparationDialog.Check> {
	private final ShowPreparationDialog dialog;
	private final UsbDriveService.Drive preferred;

	CheckTask(ShowPreparationDialog dialog, UsbDriveService.Drive preferred) {
		this.dialog = dialog;
		this.preferred = preferred;
	}

	@Override
	protected ShowPreparationDialog.Check call() throws IOException {
		return ShowPreparationDialog.check(dialog.selected, dialog.settings, preferred);
	}
}
