///// JS FROM SDC /////
function blocks(){return document.getElementsByName('hideblock');}
function setBlocks(show){var b=blocks();for(var i=0;i<b.length;i++)b[i].style.display=show?'':'none';}
function ShowBlocks(){setBlocks(true);}
function HideBlocks(){setBlocks(false);}
function blocksShown(){var b=blocks();return b.length>0&&b[0].style.display!='none';}
function SwitchBlocks(m){setBlocks(!blocksShown());if(window.Android)Android.onSwitchStateChanged();}
function OnSwitchStateInfoRequested(m){if(window.Android)Android.onSwitchBlockInfoReceived(blocksShown()?'open':'close');}
function scrollToFirstHighLight(){var e=document.querySelector('.highlight');if(e)e.scrollIntoView();}
function mark(id,c){var e=document.getElementById(id);if(e)e.className=c;}
function onPlayClick(id){mark(id,'playing');}
function onStopPlayClick(id){mark(id,'');}
function onRecordClick(id){mark(id,'recording');}
function onStopRecordClick(id){mark(id,'');}
