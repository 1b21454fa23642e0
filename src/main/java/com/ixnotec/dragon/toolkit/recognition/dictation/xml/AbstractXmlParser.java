/*
 * Parses an XML byte buffer with SAX into a DictationResult and RecognitionAlternatives, and
 * subclasses pick the content handler through createHandler. Construct with the buffer, call
 * parse, then read the accessors. Until a parse succeeds, the result and alternatives stay null.
 * SAX errors are caught and kept as a message, while I/O errors reach the caller.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import com.ixnotec.dragon.toolkit.recognition.model.RecognitionAlternatives;
import com.ixnotec.dragon.toolkit.recognition.dictation.model.DictationResult;

public abstract class AbstractXmlParser implements ResultParser {

    private byte[] xmlData;
    private DictationResult result;
    private RecognitionAlternatives alternatives;
    private String errorMessage = "";

    /**
     * A content handler that also exposes what it built, so parse can read the result and
     * alternatives once the SAX pass ends.
     */
    public interface DictationResultHandler extends ContentHandler {
        public DictationResult getResult();

        public RecognitionAlternatives getAlternatives();
    }

    /**
     * Rejects a null buffer and keeps the array itself, so changes made to it before parse show up
     * in what is parsed.
     */
    public AbstractXmlParser(byte[] buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("Buffer cannot be null");
        }
        this.xmlData = buffer;
    }

    @Override
    public final void parse() throws IOException {
        try {
            // The property applies to the whole program and is read by XMLReaderFactory, so it
            // picks the SAX driver for this call and for every later createXMLReader call.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

            InputSource inputSource = new InputSource(new ByteArrayInputStream(xmlData));
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();

            DictationResultHandler handler = createHandler();

            xmlReader.setContentHandler(handler);
            xmlReader.parse(inputSource);

            this.result = handler.getResult();
            this.alternatives = handler.getAlternatives();
        } catch (SAXException e) {
            // On a SAX failure, result and alternatives keep their earlier values, so hasResult
            // stays false if no parse has succeeded.
            errorMessage = e.getMessage();
        }
    }

    protected abstract DictationResultHandler createHandler();

    @Override
    public final DictationResult getResult() {
        return result;
    }


    public final RecognitionAlternatives getAlternatives() {
        return alternatives;
    }

    @Override
    public final String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public final boolean hasResult() {
        return result != null && result.size() > 0;
    }

}
