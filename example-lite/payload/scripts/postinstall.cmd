@echo off
rem Post-installation step of the Swift Token Client: records the installation in logs\postinstall.log.
rem %1: the installation directory
if not exist "%~1\logs" mkdir "%~1\logs"
echo Swift Token Client installed in %~1 on %DATE% %TIME%>> "%~1\logs\postinstall.log"
