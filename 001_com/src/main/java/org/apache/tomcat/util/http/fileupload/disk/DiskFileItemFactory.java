package org.apache.tomcat.util.http.fileupload.disk;

import com.dravanix.dataroom.domain.filecontent.application.FileContentMultipartUploadService;
import com.dravanix.server.authentication.ApplicationContextProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;

import lombok.Generated;

import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.FileItemFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 객체의 파일업로드 종류에 따라 (ex.일반업로드, 데이터룸 도메인 업로드, 데이터룸 도메인 청크업로드) 알맞은 파일 핸들링을 한다.
 */
public class DiskFileItemFactory implements FileItemFactory {

    /** The default threshold above which uploads will be stored on disk. */
    public static final int DEFAULT_SIZE_THRESHOLD = 10240;

    /** The directory in which uploaded files will be stored, if stored on disk. */
    private File repository;

    /** The threshold above which uploads will be stored on disk. */
    private int sizeThreshold = DEFAULT_SIZE_THRESHOLD;

    /** The default encoding for strings */
    private String defaultCharset = StandardCharsets.UTF_8.name();

    private FileContentMultipartUploadService fileContentMultipartUploader;

    public DiskFileItemFactory() {
        this(DEFAULT_SIZE_THRESHOLD, null);
    }

    /**
     * 업로드 서비스는 애플리케이션 컨텍스트에서 가져온다.
     */
    public DiskFileItemFactory(final int sizeThreshold, final File repository) {
        this.sizeThreshold = sizeThreshold;
        this.repository = repository;
        this.fileContentMultipartUploader = ApplicationContextProvider.getApplicationContext().getBean(FileContentMultipartUploadService.class);
    }

    /**
     * 전달받은 applicationContext에서 업로드 서비스를 가져오는 생성자
     */
    DiskFileItemFactory(final int sizeThreshold, final File repository, ApplicationContext applicationContext) {
        this.sizeThreshold = sizeThreshold;
        this.repository = repository;
        this.fileContentMultipartUploader = applicationContext.getBean(FileContentMultipartUploadService.class);
    }

    @Override
    public FileItem createItem(String fieldName, String contentType, boolean isFormField,
                          String fileName) {
        HttpServletRequest request = this.getCurrentRequest();
        if(fileContentMultipartUploader.isDataroomDomainFileUploadRequest(request)) {
            return fileContentMultipartUploader.createWebUploadFileItem(fieldName, contentType, isFormField, fileName, request);
        }
        if(fileContentMultipartUploader.isDataroomDomainFileUploadInChunksRequest(request)) {
            return fileContentMultipartUploader.createWebUploadFileItemChunked(fieldName, contentType, isFormField, fileName, request);
        }

        return parentCreateItem(fieldName, contentType, isFormField, fileName);
    }

    /**
     * 현재 스레드에 바인딩된 요청을 반환한다.
     */
    HttpServletRequest getCurrentRequest() {
        return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    private FileItem parentCreateItem(String fieldName, String contentType, boolean isFormField,
                                String fileName) {
        DiskFileItem result = new DiskFileItem(fieldName, contentType, isFormField, fileName,
                sizeThreshold, repository);
        result.setDefaultCharset(defaultCharset);
        return result;
    }

    @Generated
    public File getRepository() {
        return repository;
    }

    @Generated
    public void setRepository(File repository) {
        this.repository = repository;
    }

    @Generated
    public int getSizeThreshold() {
        return sizeThreshold;
    }

    @Generated
    public void setSizeThreshold(int sizeThreshold) {
        this.sizeThreshold = sizeThreshold;
    }

    @Generated
    public String getDefaultCharset() {
        return defaultCharset;
    }

    @Generated
    public void setDefaultCharset(String defaultCharset) {
        this.defaultCharset = defaultCharset;
    }
}
