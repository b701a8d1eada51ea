/*
 * Builds a one-page PDF from a stored layout. The constructor reads the format's page size and its
 * list of records from the database and opens a blank page. generate then draws every record onto
 * that page's canvas, writes the document to a file and posts a Message to a handler. Text records
 * are either literals or placeholder keys, resolved against company settings and, once setClient
 * has been called, client data. Image records draw the company logo or the signature file.
 * setClient and setSignature must be called before generate, because drawing reads them at that
 * point.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.database.DatabaseFacade;
import app.clients.Client;
import app.prefs.AppSettings;
import app.render.FormatImage;
import app.render.Formato;
import app.render.TextFormat;
import app.render.FormatRecord;
import app.util.FileTools;

/**
 * Renders one page from a stored format. Every FormatRecord of formatId is drawn onto a single page
 * started in the constructor. generate closes the document, so each instance produces one file.
 */
public class InvoicePdfBuilder {
    private final DatabaseFacade repository;
    private final AppSettings company;
    private final List<FormatRecord> textLabel;
    /**
     * With 72 points per inch and 25.4 mm per inch, an A4 format of 210 x 297 mm becomes a 595 x
     * 841 point page after the int casts.
     */
    protected final float pointsPerMm = 2.8346457F; // Constante para conversión de MM a PT para el PDF
    /**
     * Null until setClient is called; while it is null, resolveField resolves only company and
     * page keys.
     */
    private    Client client;
    /**
     * File path of the signature image drawn for FIRMA_CLIENTE; null or empty draws nothing.
     */
    private String signature;
    private final int formatId;
    private final PdfDocument document;
    private final PdfDocument.Page page;
    private final Canvas canvas;
    private final Context context;
    private final int pageHeight;
    private final int pageWidth;
    private final int marginTop;
    private final int marginLeft;
    /**
     * Passed to PageInfo as the page number and printed for NUMERO_PAGINA; nothing in this class
     * changes it.
     */
    private int pageNumber = 0;

    public InvoicePdfBuilder(Context context, int formatId) {
        this.formatId = formatId;
        this.context = context;
        this.document = new PdfDocument();
        this.repository = DatabaseFacade.getInstance(context);
        this.company = AppSettings.getInstance(context);

        // Iniciar y recuperar datos de la BD en una sola operación
        repository.open();
        Formato config = repository.getFormato(formatId);
        textLabel = repository.listFormatos(formatId);
        repository.close();
        // Dimensiones de la hoja
        this.pageHeight = (int) (config.getHeight() * pointsPerMm);
        this.pageWidth  = (int) (config.getWidth()  * pointsPerMm);
        this.marginTop  = config.getMarginTop();
        this.marginLeft = config.getMarginLeft();

        // The page is started now so the canvas exists from construction; generate finishes it,
        // and this class never starts a second page.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, pageNumber).create();
        this.page = this.document.startPage(pageInfo);
        this.canvas = this.page.getCanvas();
    }

    // Resolver campos parametrizados
    private String resolveField(String fieldKey) {
        // Sin cliente solo se resuelven los datos de la empresa
        if (client == null) {
            // Null or empty company values become an empty string, except the company name and
            // INFO_LEGAL, which are returned exactly as the settings give them.
            return switch (fieldKey) {
                case "NUMERO_PAGINA"      -> String.valueOf(pageNumber);
                case "EMPRESA_NOMBRE"     -> company.getCompanyName();
                case "EMPRESA_NIF"        -> (company.getCompanyTaxId() == null || company.getCompanyTaxId().isEmpty()) ? "" : company.getCompanyTaxId();
                case "EMPRESA_DIRECCION"  -> (company.getCompanyAddress() == null || company.getCompanyAddress().isEmpty()) ? "" : company.getCompanyAddress();
                case "EMPRESA_POBLACION"  -> (company.getCompanyTown() == null || company.getCompanyTown().isEmpty()) ? "" : company.getCompanyTown();
                case "EMPRESA_PROVINCIA"  -> (company.getCompanyProvince() == null || company.getCompanyProvince().isEmpty()) ? "" : company.getCompanyProvince();
                case "EMPRESA_COD_POSTAL" -> (company.getCompanyPostalCode() == null || company.getCompanyPostalCode().isEmpty()) ? "" : company.getCompanyPostalCode();
                case "EMPRESA_TELEFONO"   -> (company.getCompanyPhone1() == null || company.getCompanyPhone1().isEmpty()) ? "" : company.getCompanyPhone1();
                case "EMPRESA_TELEFONO_2" -> (company.getCompanyPhone2() == null || company.getCompanyPhone2().isEmpty()) ? "" : company.getCompanyPhone2();
                case "EMPRESA_FAX"        -> (company.getCompanyFax() == null || company.getCompanyFax().isEmpty()) ? "" : company.getCompanyFax();
                case "EMPRESA_EMAIL"      -> (company.getCompanyEmail() == null || company.getCompanyEmail().isEmpty()) ? "" : company.getCompanyEmail();
                case "EMPRESA_PAGINA_WEB" -> (company.getCompanyWeb() == null || company.getCompanyWeb().isEmpty()) ? "" : company.getCompanyWeb();
                case "INFO_LEGAL"         -> company.getOrdersLegalNotice();
                // Unknown keys come back unchanged, so a placeholder with a typo is printed
                // literally.
                default -> fieldKey; // Devuelve la misma cadena si no hay coincidencia
            };
        }
        return switch (fieldKey) { // Datos del cliente (CLIENTE)
            // A negative client code prints as an empty string; for example 42 prints as 42 and -1
            // prints nothing.
            case "CLIENTE_CODIGO"      -> client.getCode() >= 0 ? String.valueOf(client.getCode()) : "";
            case "CLIENTE_NIF"         -> (client.getTaxId() == null || client.getTaxId().isEmpty()) ? "" : client.getTaxId();
            case "CLIENTE_NOMBRE"      -> (client.getName() == null || client.getName().isEmpty()) ? "" : client.getName();
            case "CLIENTE_DIRECCION"   -> (client.getAddress() == null || client.getAddress().isEmpty()) ? "" : client.getAddress();
            case "CLIENTE_POBLACION"   -> (client.getCity() == null || client.getCity().isEmpty()) ? "" : client.getCity();
            case "CLIENTE_PROVINCIA"   -> (client.getProvince() == null || client.getProvince().isEmpty()) ? "" : client.getProvince();
            case "CLIENTE_COD_POSTAL"  -> (client.getPostalCode() == null || client.getPostalCode().isEmpty()) ? "" : client.getPostalCode();
            case "CLIENTE_TELEFONO_1"  -> (client.getPhone1() == null || client.getPhone1().isEmpty()) ? "" : client.getPhone1();
            case "CLIENTE_TELEFONO_2"  -> (client.getPhone2() == null || client.getPhone2().isEmpty()) ? "" : client.getPhone2();
            case "CLIENTE_EMAIL"       -> (client.getEmail() == null || client.getEmail().isEmpty()) ? "" : client.getEmail();
            case "CLIENTE_SWIFT"       -> (client.getSwift() == null || client.getSwift().isEmpty()) ? "" : client.getSwift();
                // Company and page keys are repeated here so they still resolve when a client is
                // set; a change to any company key must be made in both switches.
                default -> switch(fieldKey) { // Datos de la empresa (EMPRESA)
                    case "NUMERO_PAGINA"      -> String.valueOf(pageNumber);
                    case "EMPRESA_NOMBRE"     -> company.getCompanyName();
                    case "EMPRESA_NIF"        -> (company.getCompanyTaxId() == null || company.getCompanyTaxId().isEmpty()) ? "" : company.getCompanyTaxId();
                    case "EMPRESA_DIRECCION"  -> (company.getCompanyAddress() == null || company.getCompanyAddress().isEmpty()) ? "" : company.getCompanyAddress();
                    case "EMPRESA_POBLACION"  -> (company.getCompanyTown() == null || company.getCompanyTown().isEmpty()) ? "" : company.getCompanyTown();
                    case "EMPRESA_PROVINCIA"  -> (company.getCompanyProvince() == null || company.getCompanyProvince().isEmpty()) ? "" : company.getCompanyProvince();
                    case "EMPRESA_COD_POSTAL" -> (company.getCompanyPostalCode() == null || company.getCompanyPostalCode().isEmpty()) ? "" : company.getCompanyPostalCode();
                    case "EMPRESA_TELEFONO"   -> (company.getCompanyPhone1() == null || company.getCompanyPhone1().isEmpty()) ? "" : company.getCompanyPhone1();
                    case "EMPRESA_TELEFONO_2" -> (company.getCompanyPhone2() == null || company.getCompanyPhone2().isEmpty()) ? "" : company.getCompanyPhone2();
                    case "EMPRESA_FAX"        -> (company.getCompanyFax() == null || company.getCompanyFax().isEmpty()) ? "" : company.getCompanyFax();
                    case "EMPRESA_EMAIL"      -> (company.getCompanyEmail() == null || company.getCompanyEmail().isEmpty()) ? "" : company.getCompanyEmail();
                    case "EMPRESA_PAGINA_WEB" -> (company.getCompanyWeb() == null || company.getCompanyWeb().isEmpty()) ? "" : company.getCompanyWeb();
                    case "INFO_LEGAL"         -> company.getOrdersLegalNotice();
                    default -> fieldKey; // Devuelve la misma cadena si no hay coincidencia
                };
        };
    }

    // Método para manejar el caso de imágenes
    private void drawImage(FormatImage starText, int textSize, int fontStyle, int width, int height, int lineSpacing) {
        // Definimos los datos comunes de la imagen
        String imagePath = "";
        String textContent = starText.getText();  // Obtenemos el texto del objeto
        // Passed on to PdfDrawUtils.drawImage. There 'A' keeps the aspect ratio at the top-left
        // offset, 'C' keeps it and centres the image in the box, and any other character stretches
        // the image to fill the box.
        char alignY = starText.getCharacter();  // Carácter de alineación de la imagen
        // Only LOGO_EMPRESA and FIRMA_CLIENTE produce a path; any other text leaves imagePath
        // empty and nothing is drawn.
        if (textContent.equals("LOGO_EMPRESA")) {
            imagePath = FileTools.getLogoPath(context, false);
        }
        else if (textContent.equals("FIRMA_CLIENTE")) {
            imagePath = (signature!=null) ? signature : "";
        }
        // Generamos imagen solamente si existe
        if (!imagePath.isEmpty()) {
            // PdfDrawUtils.drawImage takes textSize as the left offset and fontStyle minus 8 as
            // the top offset, and sizes its box from the page dimensions rather than the record's
            // width and height.
            PdfDrawUtils.drawImage(imagePath, alignY, textSize,fontStyle, pageHeight, pageWidth, canvas);
        }
    }

    // O bien pintar un texto literal o bien resolver los marcadores del mismo
    private void drawText(TextFormat strText, int textSize, int fontStyle, int width, int height, int lineSpacing) {
        // 'P' marks a placeholder key resolved through resolveField; any other marker draws the
        // stored text verbatim.
        if (strText.getCharacter()=='P') { // Tipo de dato parametrizado
            String text = resolveField(strText.getText());
            // In drawWrappedText, textSize and fontStyle become the left and top offsets, width
            // less twice the padding is the wrap width, and height caps how many wrapped lines are
            // drawn.
            PdfDrawUtils.drawWrappedText(text, strText.buildPaint(), textSize, fontStyle, height, width, lineSpacing, 0f, canvas);
        } else { // Tipo de dato literal
            PdfDrawUtils.drawWrappedText(strText.getText(), strText.buildPaint(), textSize, fontStyle, height, width, lineSpacing, 0f, canvas);
        }
    }

    /**
     * Call at most once per instance, since it finishes the page and closes the document;
     * operation FIRMAR adds ACCION to the result, while VER or any other value adds nothing.
     */
    public void generate(Handler eHandler, String pdfFilePath, String operation) {
        // Reopened because each TXT or IMG record queries its text or image details by format and
        // y.
        repository.open();
        // Records are drawn in list order, so a later record paints over an earlier one where they
        // overlap.
        for (FormatRecord label : textLabel) {
            int textSize = label.getTextSize();
            int fontStyle = label.getFontStyle();
            int width = label.getWidth();
            int height = label.getHeight();
            int lineSpacing = label.getLineSpacing();
            // Usamos el valor Y de la base de datos
            int y = label.getY();
            // Obtenemos el tipo de contenido
            String content = (label.getText() == null) ? "" : label.getText();

            // Lógica para cada tipo de contenido
            switch (content) {
                // Both rectangles are drawn before the text so that the text sits on top of the
                // fill and the border.
                case "TXT":
                    // Dibujamos rectángulos y texto normal
                    label.drawFilledRect(canvas, fontStyle, textSize);
                    label.drawStrokedRect(canvas, fontStyle, textSize);
                    TextFormat starText = repository.findTextFormat(formatId, y);
                    drawText(starText, textSize, fontStyle, width, height, lineSpacing);
                    break;

                // For images the border is stroked after the bitmap so it stays visible over the
                // picture.
                case "IMG":
                    // Dibujamos rectángulo y la imagen
                    label.drawFilledRect(canvas, fontStyle, textSize);
                    // Obtener el objeto FormatImage para IMG
                    FormatImage starImage = repository.findFormatImage(formatId, y);
                    drawImage(starImage, textSize, fontStyle, width, height, lineSpacing);
                    label.drawStrokedRect(canvas, fontStyle, textSize);
                    break;

                // TAB records draw nothing at all, not even their rectangles.
                case "TAB":
                    // TABLA
                    break;

                // CON falls through to default and draws only its rectangles.
                case "CON":
                    // CONTADOR
                default:
                    label.drawFilledRect(canvas, fontStyle, textSize);
                    label.drawStrokedRect(canvas, fontStyle, textSize);
                    break;
            }
        }
        repository.close();

        // Finalizar y guardar el documento
        document.finishPage(page);
        File pdf = new File(pdfFilePath);
        // solo para depuración
        Log.d("PDF Ubicado en: ", pdfFilePath);

        // The handler receives FILEPATH and FORMATO_ID, plus ACCION only for FIRMAR.
        Bundle resultData = new Bundle();
        switch (operation) {
            case "VER":
                break;
            case "FIRMAR":
                resultData.putString("ACCION", "FIRMAR");
                break;
        }
        resultData.putString("FILEPATH", pdfFilePath);
        resultData.putInt("FORMATO_ID", formatId);
        // Guardando
        try {
            File path;
            // The signatures folder, or a subfolder named after the client, is created before
            // writing; the PDF itself is written to pdfFilePath as given.
            if (client != null) {
                path = new File(FileTools.getDocumentSignaturesDir(context)+client.getName()+"/");
            } else {
                path = new File(FileTools.getDocumentSignaturesDir(context));
            }
            if (!path.exists()) {
                path.mkdirs();
            }
            // try-with-resources closes the stream whether writeTo succeeds or throws.
            try (FileOutputStream fos = new FileOutputStream(pdf)) {
                document.writeTo(fos);
            }
        } catch (IOException e) {
            // A failed write can leave a partial file, which is deleted; the document is still
            // closed so its resources are released.
            e.printStackTrace();
            // Sin PDF válido no se avisa al handler
            pdf.delete();
            document.close();
            return;
        }
        document.close();
        // Notify the handler that the PDF is ready
        Message message = new Message();
        message.setData(resultData);
        // The Message carries only the data bundle and leaves what at 0, so the handler tells
        // results apart by the bundle keys.
        eHandler.sendMessage(message);
    }

    /**
     * Switches resolveField to client mode; any CLIENTE_ key resolves only after this has been
     * called.
     */
    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * Read by drawImage for FIRMA_CLIENTE; a path to a missing file draws nothing, because
     * PdfDrawUtils.drawImage checks that the file exists.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }
}
