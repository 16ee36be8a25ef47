package com.belvenix.servlet;

public class FileDownload extends BaseServlet {
}
