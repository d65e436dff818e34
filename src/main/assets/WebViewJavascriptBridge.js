// Page side of WVJBWebViewClient, injected by the app when a page has finished loading.
// Usage in a page: WebViewJavascriptBridge.send({act: "info", aname: "...", url: "...", self: "0"}, function (response) { ... });
// Pages may wait for the document event "WebViewJavascriptBridgeReady" before sending.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var responseCallbacks = {};
    var uniqueId = 1;

    function send(data, responseCallback) {
        var message = {data: data};
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        var json = JSON.stringify(message);
        if (window.WVJBInterface && window.WVJBInterface.send) {
            window.WVJBInterface.send(json);
        } else {
            var iframe = document.createElement('iframe');
            iframe.style.display = 'none';
            iframe.src = 'wvjbscheme://send?msg=' + encodeURIComponent(json);
            document.documentElement.appendChild(iframe);
            setTimeout(function () {
                document.documentElement.removeChild(iframe);
            }, 0);
        }
    }

    function _handleMessageFromJava(messageJSON) {
        var message = JSON.parse(messageJSON);
        var callback = responseCallbacks[message.responseId];
        if (callback) {
            delete responseCallbacks[message.responseId];
            callback(message.responseData);
        }
    }

    window.WebViewJavascriptBridge = {
        send: send,
        _handleMessageFromJava: _handleMessageFromJava
    };

    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady');
    readyEvent.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(readyEvent);
})();
