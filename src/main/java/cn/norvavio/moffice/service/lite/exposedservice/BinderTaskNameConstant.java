package cn.norvavio.moffice.service.lite.exposedservice;

/**
 * Task names that clients pass to QueryBinderService.queryBinder to get one of a service's
 * binders.
 */
public class BinderTaskNameConstant {
    public static final String REQUEST_PERMISSION = "request_permission";
    public static final String PDF_CONVERTER = "pdf_converter";
    public static final String IMAGE_CONVERTER_PDF = "image_converter_pdf";
}
