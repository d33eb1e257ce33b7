// Bridge between the trading page and TradingView, evaluated by the view on each page load.
// Page to native: NativeBridgeObject.sendMessageToNative(messageType, data, notifySdkDelegate).
// Native to page: a "nativebridgemessage" event on window, detail {messageType, data}.
// The view sets _purposeSupportStore and then calls _startBridge(), which fires "nativebridgeready".
if (typeof (window.NativeBridgeObject) !== 'object') {
    window.NativeBridgeObject = {
        _purposeSupportStore: {},
        _startBridge: function () {
            window.dispatchEvent(new CustomEvent('nativebridgeready'));
        },
        sendMessageToNative: function (messageType, data, notifySdkDelegate) {
            window.____android_sdk_bridge.sendMessageObjectToNative(JSON.stringify({
                messageType: messageType,
                data: data || {},
                META__NOTIFY_SDK_DELEGATE: !!notifySdkDelegate
            }));
        },
        sendMessageFromNativeToWebView: function (messageType, data) {
            window.dispatchEvent(new CustomEvent('nativebridgemessage', {
                detail: {messageType: messageType, data: data}
            }));
        }
    };
}
