/*
 * Empty abstract base type that UploadFileRequest extends for file requests.
 */
package com.ixrero.mtproto.service.newnetwork.other;

abstract public class FileRequest {}
