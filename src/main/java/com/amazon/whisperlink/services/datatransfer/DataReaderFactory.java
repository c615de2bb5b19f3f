package com.amazon.whisperlink.services.datatransfer;

/** Opens the data a data-provider service exports (handed to DataExporterFactory). */
public interface DataReaderFactory {
}
